// Stand-in for the Umeng analytics SDK: events are not recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, String label) {
	}
}
