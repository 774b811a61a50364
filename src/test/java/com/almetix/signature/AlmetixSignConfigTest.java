/*
 * Checks that pen settings chosen in the signature pad's settings popup are saved to the
 * "pen_info" preferences and applied. It checks the open pad and a pad created afterwards. Clicks
 * go through the popup's grid items, seek bar and close button.
 */
package com.almetix.signature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.almetix.iapppdf.R;
import com.almetix.kinggridsign.AlmeTixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlmetixSignConfigTest {

	@Test
	public void penChosenInSettingsWindowIsStoredAndTheNextPadWritesWithIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Signature_KINGGRIDSIGN pad = new Signature_KINGGRIDSIGN(activity, 400, 300, "");
		pad.show(activity.getWindow().getDecorView(), 20, 20);
		// Opens the settings popup, which is then fetched as the application's latest popup
		// window.
		pad.view.findViewById(R.id.btn_pen).performClick();

		View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((GridView) settings.findViewById(R.id.pen_type_selector)).performItemClick(null, 2, 2);
		((SeekBar) settings.findViewById(R.id.seekset)).setProgress(4);
		((GridView) settings.findViewById(R.id.pen_color_selector)).performItemClick(null, 8, 8);
		// Closing the popup is what the test expects to store the choices and apply the pen type
		// to the open pad.
		settings.findViewById(R.id.btn_close_setting).performClick();

		assertEquals(2, activity.getSharedPreferences("pen_info", Context.MODE_PRIVATE).getInt("penType", 0));
		assertEquals(2, ((AlmeTixView) pad.getView()).getPenType());
		pad.close();

		// Is never shown; its pen size and colour must come only from the stored preferences. The
		// test expects progress 4 to give size 9 and colour item 8 to give red.
		AlmeTixView next = (AlmeTixView) new Signature_KINGGRIDSIGN(activity, 400, 300, "").getView();
		assertEquals(9f, next.getPenSize(), 0f);
		assertEquals(Color.RED, next.getPenColor());
	}
}
