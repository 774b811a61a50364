package com.almetix.iapppdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start: a host starts its subclass of IAppPDFActivity with an Intent whose data is -Ddoc=<file>
 * and whose extras carry userName and -DcopyRight (empty by default); prints the page count and
 * writes the window to -Dscreenshot (sdk/target/activity.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivity {
    /** What a host subclass does: its layout, then initPDFView on it. */
    public static class Host extends IAppPDFActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            setContentView(frame);
            // initPDFView is called after setContentView, so the frame is already the window
            // content when the viewer is put into it.
            initPDFView(frame);
        }

        /**
         * Exposes the protected getPageCount to the test.
         */
        public int pageCount() {
            return getPageCount();
        }
    }

    @Test
    public void start() throws Exception {
        // When -DcopyRight is unset the extra is an empty string, never null.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(StartViewer.path(System.getProperty("doc"))))
                .putExtra("userName", "admin").putExtra("copyRight", System.getProperty("copyRight", ""));
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        // Lets the document load and the licence check post their results before the page count is
        // read.
        StartViewer.settle();
        System.out.println("pages: " + host.pageCount());
        StartViewer.screenshot(host, StartViewer.path(System.getProperty("screenshot", "sdk/target/activity.png")));
    }
}
