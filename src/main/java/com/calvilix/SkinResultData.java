/*
 * Holds one row of the result_data table and exposes its scores by mode index. The string
 * constants name the columns. The Cursor constructor copies the cursor's current row into the
 * fields. setValue and getValue map mode codes 0 to 5 onto six of the score fields. A score of -1
 * means it has not been set, both by default and when the constructor receives a null cursor.
 */
package com.calvilix;

import android.database.Cursor;

class SkinResultData {
	
	public static final String TABLE = "result_data";

	public static final String ID = "_id";
	public static final String CUST_ID = "cust_id";
	public static final String MEASURE_DATE = "measure_date";
	public static final String TEXTURE = "texture";
	public static final String PIGMENTATION = "pigmentation";
	public static final String PORE = "pore";
	public static final String WRINKLE = "wrinkle";
	public static final String COLOR = "color";
	public static final String KERATIN = "keratin";
	public static final String SEBUM = "sebum";
	public static final String MOISTURE = "moisture";
	
	public int mId;	
	/**
	 * These -1 defaults survive only when the cursor is null or a mode never sets the field.
	 */
	public int mCustID = -1;
	public String mMeasureDate;		
	public int mTexture = -1;	
	public int mPigmentation = -1;	
	public int mPore = -1;
	public int mWrinkle = -1;
	public int mColor = -1;
	public int mKeratin = -1;
	public int mSebum = -1;
	public int mMoist = -1;	 
	
	/**
	 * The order matches codes 0 to 4 in setValue and getValue, where SkinTone maps to mColor; code
	 * 5 (moisture) has no enum entry.
	 */
	enum MeasureMode { Texture, Pigmentation, SkinTone, Pore, Wrinkle};
	
	/**
	 * The cursor must already sit on a row, and every column named above must be in its
	 * projection.
	 */
	public SkinResultData(Cursor cur) {
		
		if (cur != null) {
			mId = cur.getInt(cur.getColumnIndex(ID));
			mCustID = cur.getInt(cur.getColumnIndex(CUST_ID));
			mMeasureDate = cur.getString(cur.getColumnIndex(MEASURE_DATE));
			mTexture = cur.getInt(cur.getColumnIndex(TEXTURE));
			mPigmentation = cur.getInt(cur.getColumnIndex(PIGMENTATION));
			mPore = cur.getInt(cur.getColumnIndex(PORE));
			mWrinkle = cur.getInt(cur.getColumnIndex(WRINKLE));
			mColor = cur.getInt(cur.getColumnIndex(COLOR));
			mKeratin = cur.getInt(cur.getColumnIndex(KERATIN));
			mSebum = cur.getInt(cur.getColumnIndex(SEBUM));			
			mMoist = cur.getInt(cur.getColumnIndex(MOISTURE));
		}
	}
	
	/**
	 * Mode codes outside 0 to 5 are ignored, and keratin and sebum cannot be set through this
	 * method.
	 */
	public void setValue(int mode, int value) {
		
		switch(mode) {
		case 0:	mTexture = value; break;
		case 1:	mPigmentation = value; break;
		case 2:	mColor = value; break;
		case 3:	mPore = value; break;
		case 4:	mWrinkle = value; break;
		case 5: mMoist = value; break;
		}		
	}

	/**
	 * Returns -1 both for an unknown mode and for an unset score, so callers cannot tell the two
	 * apart.
	 */
	public int getValue(int mode) {
		
		int value = -1;
		
		switch(mode) {
		case 0:	value = mTexture; break;
		case 1:	value = mPigmentation; break;
		case 2:	value = mColor; break;
		case 3:	value = mPore; break;
		case 4:	value = mWrinkle; break;
		case 5: value = mMoist; break;
		}
		
		return value;
	}
}
