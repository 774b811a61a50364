/*
 * Checks the path from the SDK's file browser to the reader. A PDF placed in external storage is
 * found in the browser's second tab and its row is clicked. The reader started from the recorded
 * intent is then expected to show both pages.
 */
package com.almetix.iapppdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TabHost;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.IAppPDFViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SPBaseFileBrowserActivityTest {

    @Test
    public void theFilesRowOpensItInTheViewer() throws Exception {
        File file = IAppPDFViewTest.twoPages(new File(Environment.getExternalStorageDirectory(), "two.pdf"), null);
        SPBaseFileBrowserActivity browser = Robolectric.buildActivity(SPBaseFileBrowserActivity.class).setup().get();

        TabHost tabs = browser.findViewById(SPResource.getIdByName(browser, "id", "browserTabHost"));
        tabs.setCurrentTab(1);
        ListView local = (ListView) tabs.getCurrentView();
        int row = 0;
        // Stops at the first row whose item equals the file; the loop has no upper bound, so the
        // file must be in the list.
        while (!file.equals(local.getAdapter().getItem(row)))
            row++;
        local.performItemClick(null, row, row);

        // Robolectric records the started intent instead of launching it, so the reader is built
        // from it by hand.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(SPReaderViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), intent.getData());

        SPReaderViewActivity reader = Robolectric.buildActivity(SPReaderViewActivity.class, intent).setup().get();
        IAppPDFViewTest.settle();
        IAppPDFView view = (IAppPDFView) ((android.view.ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, view.getPageCount());
    }
}
