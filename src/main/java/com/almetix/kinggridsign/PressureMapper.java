/*
 * Maps raw pen pressure onto a 0-to-1 scale using minimum and maximum bounds that are loaded from
 * and saved to SettingsDbHelper. normalize tracks the lowest and highest readings over a window of
 * calls. When a window ends, it moves each bound 10% toward that window's extreme, grows the
 * window by half up to MAX_WINDOW, and saves. On a first run the window starts at MIN_WINDOW, so
 * the first adjustment comes after 100 calls instead of 1000.
 */
package com.almetix.kinggridsign;

import android.content.Context;

class PressureMapper {
	private float minPressure = 0;
	private float maxPressure = 1;
	public static final float SMOOTHING = 0.1f;
	public static final int MIN_WINDOW = 100;
	public static final int MAX_WINDOW = 1000;

	private int window = MAX_WINDOW;
	private int countdown = window;
	
	private float runningMin = 1;
	private float runningMax = 0;
	private Context context;
	private SettingsDbHelper settings;
	

	public PressureMapper(Context context) {
		this.context = context;
		settings = new SettingsDbHelper(this.context, "SignInfo.db", null, 1);
		loadSettings();
	}
	
	public void loadSettings(){
		settings.loadSettings(settings.getWritableDatabase());
		this.minPressure = settings.getPressureMin();
		this.maxPressure = settings.getPressureMax();
		boolean firstRun = settings.isFirstRun();
		resetWindow(firstRun);
	}
	
	public void saveSettings(){
		// Saves with first_run false, so later loads start with the full window.
		settings.saveSettings(settings.getWritableDatabase(), minPressure, maxPressure, false);
	}

	public float normalize(float pressure) {
		if (pressure < runningMin)
			runningMin = pressure;
		if (pressure > runningMax)
			runningMax = pressure;
		// For example, a minimum of 0.2 and a window low of 0.1 give 0.9*0.2 + 0.1*0.1 = 0.19.
		// Windows grow 100, 150, 225 and onward until capped at 1000.
		if (--countdown == 0) {
			minPressure = (1 - SMOOTHING) * minPressure + SMOOTHING
					* runningMin;
			maxPressure = (1 - SMOOTHING) * maxPressure + SMOOTHING
					* runningMax;
			runningMin = 1;
			runningMax = 0;

			if (window < MAX_WINDOW) {
				window *= 1.5;
				if (window > MAX_WINDOW)
					window = MAX_WINDOW;
			}
			countdown = window;
			saveSettings();
		}
		// The result is not clamped: pressures below the minimum give negative values, and equal
		// bounds give an infinite or NaN result.
		float pressureNorm = (pressure - minPressure)
				/ (maxPressure - minPressure);
		return pressureNorm;
	}

	public void resetWindow(boolean firstRun) {
		if (firstRun) {
			window = MIN_WINDOW;
			countdown = MIN_WINDOW;
		}
	}
}
