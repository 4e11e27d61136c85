/*
 * Holds one measurement row of the hair_area_result table: record id, owning user id, the measure
 * date as text and an integer area.
 */
package com.calvilix;

import android.database.Cursor;

class HairAreaData {
	
	public static final String TABLE = "hair_area_result";
	
	public static final String ID = "id";
	public static final String USER_ID = "user_id";
	public static final String DATE = "measure_date";
	public static final String AREA = "area";
	
	public int mId = -1;
	public int mUserId = -1;
	public String mDate = "";
	public int mArea = -1;
	
	public HairAreaData() { }

	/**
	 * Reads the cursor's current row by column name; a null cursor leaves the -1 and empty-string
	 * defaults.
	 */
	public HairAreaData(Cursor cur) {
		if (cur != null) {
			mId = cur.getInt(cur.getColumnIndex(ID));
			mUserId = cur.getInt(cur.getColumnIndex(USER_ID));
			mDate = cur.getString(cur.getColumnIndex(DATE));
			mArea = cur.getInt(cur.getColumnIndex(AREA));
		}
	}
}
