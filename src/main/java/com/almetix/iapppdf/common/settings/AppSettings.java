package com.almetix.iapppdf.common.settings;

import com.almetix.iapppdf.common.settings.types.ToastPosition;

/**
 * The viewer's application settings, one set for the process.
 */
public class AppSettings {

	/**
	 * One shared instance; its public fields change in place and nothing here stores them.
	 */
	private static final AppSettings current = new AppSettings();

	public boolean showTitle = true;
	/** The page number goes into the window title (when it shows) rather than a toast. */
	public boolean pageInTitle = true;
	public ToastPosition pageNumberToastPosition = ToastPosition.LeftBottom;
	public ToastPosition zoomToastPosition = ToastPosition.RightBottom;
	/** The engine's memory limit for a document, in megabytes. */
	public int pdfStorageSize = 64;

	public static AppSettings current() {
		return current;
	}

	/**
	 * Flips showTitle on the shared instance.
	 */
	public static void toggleTitleVisibility() {
		current.showTitle = !current.showTitle;
	}
}
