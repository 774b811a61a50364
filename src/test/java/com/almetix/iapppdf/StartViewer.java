package com.almetix.iapppdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start: a host activity embeds IAppPDFView and opens -Ddoc=<file>; writes the window (with the
 * licence dialog over it) to -Dscreenshot (sdk/target/viewer.png) and prints the page count.
 * -DcopyRight sets the host's licence string.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartViewer {
    @Test
    public void start() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(host);
        // "host-licence" is used only when -DcopyRight is unset.
        view.setCopyRight(System.getProperty("copyRight", "host-licence"));
        host.setContentView(view);
        File doc = path(System.getProperty("doc"));
        // Only a result of 0 goes on to the page count and the screenshot. Any other code is
        // printed with the path.
        int result = view.openDocument(doc.getPath());
        settle();
        if (result != 0) {
            System.out.println("openDocument: " + result + " (" + doc + ")");
            return;
        }
        System.out.println("openDocument: " + result + ", pages: " + view.getPageCount());
        screenshot(host, path(System.getProperty("screenshot", "sdk/target/viewer.png")));
    }

    /** A relative path is taken from the project root (surefire runs in sdk/). */
    static File path(String name) {
        File file = new File(name);
        // Example: with basedir /w/sdk, "docs/a.pdf" becomes /w/docs/a.pdf. Without basedir, the
        // parent of the working directory is used.
        return file.isAbsolute() ? file : new File(new File(System.getProperty("basedir", ".")).getAbsoluteFile().getParentFile(), name);
    }

    static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 50 ms sleep give background work about a second to post its
        // results. Each idle runs whatever has been posted so far.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // A dialog the SDK shows (the licence check) is drawn over the window, centred.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centring example: a 1080-pixel bitmap and an 800-pixel dialog shift the canvas by
            // 140.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
