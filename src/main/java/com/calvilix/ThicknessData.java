/*
 * Holds one row of the thickness_result table: its id, user id and measure date, plus the column
 * names. The cursor constructor reads the current row by column name; a null cursor leaves the
 * defaults -1, -1 and "".
 */
package com.calvilix;

import android.database.Cursor;

class ThicknessData
{
	public static final String TABLE	= "thickness_result";	
	public static final String ID		= "id";
	public static final String USER_ID	= "user_id";
	public static final String DATE		= "measure_date";
	
	public int		mId = -1;
	public int		mUserId = -1;
	public String	mDate = "";
	
	public ThicknessData()
	{
	}
	
	public ThicknessData (Cursor cur)
	{
		if (cur != null)
		{
			mId		= cur.getInt (cur.getColumnIndex (ThicknessData.ID));
			mUserId	= cur.getInt (cur.getColumnIndex (ThicknessData.USER_ID));
			mDate	= cur.getString (cur.getColumnIndex (ThicknessData.DATE));
		}
	}
}
