/*
 * Holds one row of the hair_pore_result table: id, user id and measure date, read by column name
 * from a Cursor's current row. Both constructors leave -1, -1 and an empty date when there is no
 * cursor.
 */
package com.calvilix;

import android.database.Cursor;

class HairPoreData {
	public static final String TABLE = "hair_pore_result";
    public static final String ID = "id";
    public static final String USER_ID = "user_id";
    public static final String DATE = "measure_date";
	
	public int mId = -1;
	public int mUserId = -1;
	public String mDate = "";
	
	public HairPoreData() {

	}
	
	public HairPoreData(Cursor cur) {
		if(cur != null) {
			mId = cur.getInt(cur.getColumnIndex(ID));
			mUserId = cur.getInt(cur.getColumnIndex(USER_ID));
			mDate = cur.getString(cur.getColumnIndex(DATE));
		}
	}
}
