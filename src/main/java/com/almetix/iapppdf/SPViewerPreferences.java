/*
 * Keeps recent documents in a private preferences file with one entry per Uri string, whose value
 * is the last open time in milliseconds. Opening the same Uri again overwrites its time, which
 * moves it to the front without a duplicate.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 最近打开的文档：Uri及打开时间，最近的在前
 */
public class SPViewerPreferences {
	private final SharedPreferences sharedPreferences;

	public SPViewerPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences("SPViewerPreferences", Context.MODE_PRIVATE);
	}

	public void addRecent(Uri uri) {
		sharedPreferences.edit().putLong(uri.toString(), System.currentTimeMillis()).commit();
	}

	public List<Uri> getRecent() {
		final Map<String, ?> all = sharedPreferences.getAll();
		List<String> keys = new ArrayList<String>(all.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Comparing rhs with lhs sorts descending, newest first; every value must be a
				// Long, as addRecent writes.
				return ((Long) all.get(rhs)).compareTo((Long) all.get(lhs));
			}
		});
		List<Uri> uris = new ArrayList<Uri>();
		for (String key : keys) {
			uris.add(Uri.parse(key));
		}
		return uris;
	}
}
