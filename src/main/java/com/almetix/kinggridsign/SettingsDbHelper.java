/*
 * Keeps pen pressure calibration in a one-row SQLite table that stores the minimum, the maximum
 * and a first-run flag as text. Creating the database inserts the defaults 0.2, 0.9 and true.
 * saveSettings overwrites every row, and loadSettings reads the values into fields that the
 * getters return. loadSettings must run first, because until then the getters return 0, 0 and
 * false.
 */
package com.almetix.kinggridsign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SettingsDbHelper extends SQLiteOpenHelper {
	private final String tableName = "KGSign";
	private final String pressureMinColumn = "pressure_min";
	private final String pressureMaxColumn = "pressure_max";
	private final String firstRunColumn = "first_run";
	private final float defaultPressureMin = 0.2f;
	private final float defaultPressureMax = 0.9f;
	/**
	 * Every column is text, so values are written with String.valueOf and read back with
	 * Float.parseFloat and Boolean.parseBoolean.
	 */
	private final String createTableSql = "CREATE TABLE " + this.tableName + " (id  integer PRIMARY KEY Autoincrement ,"+pressureMinColumn + " text ,"+pressureMaxColumn+" text," + firstRunColumn + " text )";
	private float pressureMin;
	private float pressureMax;
	private boolean firstRun;

	public SettingsDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, so the defaults row exists before any
		// load or update.
		db.execSQL(createTableSql);
		insertDefaults(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void insertDefaults(SQLiteDatabase db) {
		db.execSQL("INSERT INTO " + this.tableName + "(" + pressureMinColumn
				+ "," + pressureMaxColumn + "," + firstRunColumn
				+ ") VALUES(?,?,?)", new String[] {
				String.valueOf(defaultPressureMin),
				String.valueOf(defaultPressureMax), String.valueOf(true) });
	}

	public void saveSettings(SQLiteDatabase sqLiteDatabase, float min,
			float max, boolean first_run) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(pressureMinColumn, String.valueOf(min));
		contentValues.put(pressureMaxColumn, String.valueOf(max));
		contentValues.put(firstRunColumn, String.valueOf(first_run));
		// A null where clause updates every row; only onCreate inserts a row, so this overwrites
		// that single row.
		sqLiteDatabase.update(tableName, contentValues, null, null);
	}

	/**
	 * If several rows exist, the last one read wins; if none exist, the fields keep their earlier
	 * values. Text that is not a number throws NumberFormatException, and only "true", in any
	 * letter case, parses as true.
	 */
	public void loadSettings(SQLiteDatabase sqLiteDatabase) {
		String pressure_min = "";
		String pressure_max = "";
		String first_run = "";
		Cursor cursor = sqLiteDatabase.query(tableName, null, null, null, null,
				null, null, null);
		while (cursor.moveToNext()) {
			pressure_max = cursor.getString(cursor
					.getColumnIndex(pressureMaxColumn));
			pressure_min = cursor.getString(cursor
					.getColumnIndex(pressureMinColumn));
			first_run = cursor.getString(cursor.getColumnIndex(firstRunColumn));
			pressureMin = Float.parseFloat(pressure_min);
			pressureMax = Float.parseFloat(pressure_max);
			firstRun = Boolean.parseBoolean(first_run);
		}
		cursor.close();
	}

	public float getPressureMin() {
		return pressureMin;
	}

	public float getPressureMax() {
		return pressureMax;
	}

	public boolean isFirstRun() {
		return firstRun;
	}
}
