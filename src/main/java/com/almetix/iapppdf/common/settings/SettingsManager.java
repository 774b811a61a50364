package com.almetix.iapppdf.common.settings;

import android.app.Activity;
import android.content.SharedPreferences;

import com.almetix.iapppdf.common.settings.books.BookSettings;
import com.almetix.iapppdf.common.settings.types.BookRotationType;

/**
 * Stores each document's page, zoom and rotation in the preferences "books", keyed by file name,
 * and applies a rotation to the viewer activity given to init.
 */
public class SettingsManager {

	private static Activity activity;

	/**
	 * Must come before any other call, since books() and setBookRotation use this activity.
	 */
	public static void init(Activity viewer) {
		activity = viewer;
	}

	private static SharedPreferences books() {
		return activity.getSharedPreferences("books", Activity.MODE_PRIVATE);
	}

	/** The document's stored settings, or defaults when none are stored. */
	public static BookSettings getBookSettings(String fileName) {
		BookSettings bs = new BookSettings(fileName);
		SharedPreferences prefs = books();
		bs.getCurrentPage().docIndex = prefs.getInt(fileName + ".page", 0);
		bs.zoom = prefs.getFloat(fileName + ".zoom", 1.0f);
		// An unknown stored name makes valueOf throw IllegalArgumentException.
		bs.rotation = BookRotationType.valueOf(prefs.getString(fileName + ".rotation", BookRotationType.UNSPECIFIED.name()));
		return bs;
	}

	public static void setBookRotation(BookSettings bs, BookRotationType rotation) {
		// Not stored; storeBookSettings must follow to keep it.
		bs.rotation = rotation;
		activity.setRequestedOrientation(rotation.orientation);
	}

	public static void storeBookSettings(BookSettings bs) {
		// pageAlign is not stored, so the next load starts at WIDTH.
		books().edit().putInt(bs.fileName + ".page", bs.getCurrentPage().docIndex).putFloat(bs.fileName + ".zoom", bs.zoom)
				.putString(bs.fileName + ".rotation", bs.rotation.name()).commit();
	}

	public static void deleteAllBookSettings() {
		books().edit().clear().commit();
	}
}
