/*
 * Unlike SPBaseFileBrowserActivityTest it asserts nothing; path resolution, looper settling and
 * the screenshot come from StartViewer's helpers.
 */
package com.almetix.iapppdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Start: the SDK's file browser lists the device storage, -Ddoc=<file> copied there; its row is
 * tapped and the viewer it starts is run. Writes the viewer window to -Dscreenshot
 * (sdk/target/browser.png) and prints the page count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
    @Test
    public void start() throws Exception {
        File doc = StartViewer.path(System.getProperty("doc"));
        File onDevice = new File(Environment.getExternalStorageDirectory(), doc.getName());
        // The copy goes into external storage because the browser's local list shows device
        // storage, and an earlier copy of the same name is replaced.
        Files.copy(doc.toPath(), onDevice.toPath(), StandardCopyOption.REPLACE_EXISTING);

        SPBaseFileBrowserActivity browser = Robolectric.buildActivity(SPBaseFileBrowserActivity.class).setup().get();
        TabHost tabs = browser.findViewById(SPResource.getIdByName(browser, "id", "browserTabHost"));
        tabs.setCurrentTab(1);
        ListView local = (ListView) tabs.getCurrentView();
        // Every row equal to the copy is clicked, with row as both position and id; if none
        // matches, no activity is started.
        for (int row = 0; row < local.getCount(); row++)
            if (onDevice.equals(local.getItemAtPosition(row)))
                local.performItemClick(null, row, row);

        Intent intent = shadowOf(browser).getNextStartedActivity();
        SPReaderViewActivity reader = Robolectric.buildActivity(SPReaderViewActivity.class, intent).setup().get();
        // settle idles the main looper 20 times with 50 ms sleeps, about a second, giving the
        // reader time to load the document.
        StartViewer.settle();
        IAppPDFView view = (IAppPDFView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("pages: " + view.getPageCount());
        // The default output path is relative, so StartViewer.path resolves it against the parent
        // of basedir.
        StartViewer.screenshot(reader, StartViewer.path(System.getProperty("screenshot", "sdk/target/browser.png")));
    }
}
