package com.almetix.commonrequestauthority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	// the start IAppPDFActivity.initPDFView makes, with its exit listener
	private AlertDialog register(Activity activity, String copyRight) throws Exception {
		final AppRegister appRegister = new AppRegister(activity, copyRight, "1", "");
		appRegister.setDialogListener(() -> appRegister.closeDialog(activity));
		// Waits for the task's result unless it is still PENDING. It then idles the main looper so
		// work posted back to it, including showing the dialog, runs before the latest dialog is
		// read.
		if (appRegister.getStatus() != AsyncTask.Status.PENDING)
			appRegister.get();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void emptyCopyRightShowsEmptyLicenceAndExitFinishes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = register(activity, "");
		assertEquals("注册授权信息为空！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copyRightThatDoesNotDecryptIsRefused() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = register(activity, "bm90IGEgbGljZW5jZQ==");
		assertEquals("注册授权信息异常！", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		// The refusal dialog cannot be dismissed by cancelling, and the activity stays open until
		// the button is pressed.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(activity.isFinishing());
	}
}
