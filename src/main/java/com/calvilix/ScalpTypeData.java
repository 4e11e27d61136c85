/*
 * Maps one row of the scalp_type_result table. The constants name the table and its columns, and
 * the Cursor constructor copies the current row's four columns into fields that otherwise stay at
 * -1 or an empty date.
 */
package com.calvilix;

import android.database.Cursor;

class ScalpTypeData {
	public static final String TABLE = "scalp_type_result";
	public static final String  ID = "id";
	public static final String  USER_ID = "user_id";
	public static final String  DATE = "measure_date";
	public static final String  SCALP_TYPE = "type";
	
	public int   mId = -1;
	public int   mUserId = -1;
	public String mDate = "";
	public int mScalpType = -1;

	public ScalpTypeData() { }
	
	public ScalpTypeData(Cursor cur) { 
		if(cur != null) {
			mId = cur.getInt(cur.getColumnIndex(ID));
			mUserId = cur.getInt(cur.getColumnIndex(USER_ID));
			mDate= cur.getString(cur.getColumnIndex(DATE));
			mScalpType = cur.getInt(cur.getColumnIndex(SCALP_TYPE));
		}
	}
}
