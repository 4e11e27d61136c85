/*
 * Holds one customer row: column-name constants for the "customer" table, per-record fields copied
 * from a Cursor, and static SEL_ fields that carry the currently selected customer between
 * screens. The constructor reads each column by name from the cursor's current row. Passing null
 * leaves every field at its default, with mId at -1, so callers can fill the record by hand.
 */
package com.calvilix;

import android.database.Cursor;

class CustomerInfo{
	public final static String TABLE = "customer";
	public final static String ID = "_id";
	public final static String NAME = "name";
	public final static String SEX = "sex";
	public final static String ADDRESS = "address";
	public final static String PHONE = "phone";
	public final static String EMAIL = "email";
	public final static String BIRTHDAY = "birthday";
	public final static String COMMENTS = "comments";
	public final static String CREATE_DATE = "create_date";
	public final static String LAST_VISITED = "last_visited";
	
	/**
	 * Stays -1 when the record was built from a null cursor; the edit form sets it only before an
	 * update.
	 */
	public int mId = -1;
	public String mName;
	public String mSex;
	public String mAddress;
	public String mPhone;
	public String mEmail;
	public String mBirthday;
	public String mComments;
	public String mCreateTime;
	public String mLastVisitedTime;
	
	/**
	 * A negative value means no customer is selected, and the edit form then inserts a new row
	 * instead of loading and updating one.
	 */
	public static int SEL_CUSTOMER_ID = -1;
	public static String SEL_CUSTOMER_INFO;
	public static String SEL_CUSTOMER_MAIL;
	/**
	 * Passed to Measure_Activity.getGrade when results are graded.
	 */
	public static int SEL_CUSTOMER_AGE = 0;
	public static boolean SEL_CUSTOMER_FEMALE;

	/**
	 * The cursor must already sit on a row (callers call moveToFirst first); columns are found by
	 * name, so their order in the query does not matter.
	 */
	public CustomerInfo(Cursor cur){
		if(cur != null){
			mId = cur.getInt(cur.getColumnIndex(ID));
			mName = cur.getString(cur.getColumnIndex(NAME));
			mSex = cur.getString(cur.getColumnIndex(SEX));
			mAddress = cur.getString(cur.getColumnIndex(ADDRESS));
			mPhone = cur.getString(cur.getColumnIndex(PHONE));
			mEmail = cur.getString(cur.getColumnIndex(EMAIL));
			mBirthday = cur.getString(cur.getColumnIndex(BIRTHDAY));
			mComments = cur.getString(cur.getColumnIndex(COMMENTS));
			mCreateTime = cur.getString(cur.getColumnIndex(CREATE_DATE));
			mLastVisitedTime = cur.getString(cur.getColumnIndex(LAST_VISITED));
		}
	}
}
