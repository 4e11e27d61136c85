/*
 * Shows a form to create or edit one customer. When MeasureInfo.measure_count is zero it sends the
 * user back to Main_Activity; otherwise it opens TCS_DB, wires the sex toggle and the error
 * dialog, and, if CustomerInfo.SEL_CUSTOMER_ID is zero or more, fills the fields from that row.
 * Save checks the input, builds a CustomerInfo, then inserts or updates it depending on that same
 * id, returns result code 2 and finishes. The database is closed in onPause and reopened in
 * onResume, which also reapplies the saved language.
 */
package com.calvilix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;

public class CustomerInfo_Activity extends Activity {
	EditText mName, mAddress, mPhone, mEmail, mYear, mMonth, mDay, mComment, mLastVisitedTime, mCreateTime;
	/**
	 * The two buttons are kept mutually exclusive only by their click listeners, which set the
	 * selected state that Save reads back through isSelected.
	 */
	MyRadioButton mFemale, mMale;
	/**
	 * One dialog is reused for every validation error; only its message is replaced before each
	 * show.
	 */
	MyAlertDialog mErrorDlg;
	private TCS_DB mTCSDB = new TCS_DB();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        // With no measurement count, the layout is never set and the view fields stay null.
        // CLEAR_TOP with SINGLE_TOP brings an existing Main_Activity forward instead of stacking a
        // new one.
        if(MeasureInfo.measure_count == 0){
    		intent = new Intent(this, Main_Activity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
    	}else{
	        setContentView(R.layout.customer_info);
	        mTCSDB.open(Main_Activity.mDBFilePath);

	        mName = (EditText)findViewById(R.id.editName);
	        mAddress = (EditText)findViewById(R.id.editAddress);
	        mPhone = (EditText)findViewById(R.id.editPhone);
	        mEmail = (EditText)findViewById(R.id.editMail);
	        mYear = (EditText)findViewById(R.id.editYear);
	        mMonth = (EditText)findViewById(R.id.editMonth);
	        mDay = (EditText)findViewById(R.id.editDay);
	        mComment = (EditText)findViewById(R.id.editComment);
	        mCreateTime = (EditText)findViewById(R.id.editCreateTime);
	        mLastVisitedTime = (EditText)findViewById(R.id.editLastVisitedTime);
	        
	        mFemale = (MyRadioButton)findViewById(R.id.radioFemale);
	        mFemale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFemale.setSelected(true);
					mMale.setSelected(false);
				}
	        });
	        mMale = (MyRadioButton)findViewById(R.id.radioMale);
	        mMale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFemale.setSelected(false);
					mMale.setSelected(true);
				}
	        });
	        // A new customer defaults to female; the prefill below may override this.
	        mFemale.setSelected(true);
	        
	        
	        Resources res = getResources();
	        String strTitle = res.getString(R.string.input_error);
	        mErrorDlg = new MyAlertDialog(this);
			mErrorDlg.setTitle(strTitle);
			mErrorDlg.setMessage("");
			mErrorDlg.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				}
			});
	        
			if(CustomerInfo.SEL_CUSTOMER_ID >= 0){
				Cursor cur = mTCSDB.searchCustomerById(CustomerInfo.SEL_CUSTOMER_ID);
				if(cur != null && cur.moveToFirst()){
					int month, day;
					CustomerInfo customer = new CustomerInfo(cur);
					if (customer.mName != null)
						mName.setText(customer.mName);
					if (customer.mSex != null){
						// Any stored value other than "F", not only "M", selects male.
						if(customer.mSex.equals("F")){
							mFemale.setSelected(true);
					        mMale.setSelected(false);
						}else{
							mMale.setSelected(true);
					        mFemale.setSelected(false);
						}
					}
					if (customer.mAddress != null)
						mAddress.setText(customer.mAddress);
					if(customer.mPhone != null)
						mPhone.setText(customer.mPhone);
					if (customer.mEmail != null)
						mEmail.setText(customer.mEmail);
					if (customer.mBirthday != null){
						// birthday is stored as yyyyMMdd
						mYear.setText(customer.mBirthday.substring(0, 4));
						month = Integer.valueOf(customer.mBirthday.substring(4, 6));
						mMonth.setText(String.valueOf(month));
						day = Integer.valueOf(customer.mBirthday.substring(6, 8));
						mDay.setText(String.valueOf(day));
					}
					if (customer.mComments != null)
						mComment.setText(customer.mComments);
					if (customer.mCreateTime != null)
						mCreateTime.setText(TCS_DB.formDate(customer.mCreateTime));
					if (customer.mLastVisitedTime != null)
						mLastVisitedTime.setText(TCS_DB.formDate(customer.mLastVisitedTime));
				}
				// The cursor is closed even when moveToFirst found no row.
				if(cur != null)
					cur.close();
			}
	        
	        Button btnSave = (Button)findViewById(R.id.buttonSave);
    		btnSave.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Resources res = getResources();
    				String strWarn;
    				// A null cursor gives a blank record with mId -1, which is then filled from
    				// the form.
    				CustomerInfo customer = new CustomerInfo(null);

    				customer.mName = mName.getText().toString();
    				// The checks run in order (name, email, birthday fields present, year, month,
    				// day); the first failure shows its message and returns without saving.
    				// Address, phone and comments may be empty.
    				if(customer.mName.length() <= 0){
        				mErrorDlg.setMessage(res.getString(R.string.name_error));
        				mErrorDlg.show();
        				return;
    				}
    				
    				if(mFemale.isSelected())
    					customer.mSex = "F";
    				else
    					customer.mSex = "M";
    				customer.mAddress = mAddress.getText().toString();
    				customer.mPhone = mPhone.getText().toString();
    				
    				customer.mEmail = mEmail.getText().toString();
    				String yStr = mYear.getText().toString();
    				String mStr = mMonth.getText().toString();
    				String dStr = mDay.getText().toString();
    				if(customer.mEmail.length() <= 0){
        				mErrorDlg.setMessage(res.getString(R.string.mail_error));
        				mErrorDlg.show();
        				return;
    				}			
    				
    				if (yStr.length() <= 0 || mStr.length() <= 0 || dStr.length() <= 0) {
    					mErrorDlg.setMessage(res.getString(R.string.birthday_error));
        				mErrorDlg.show();
    					return;
    				}

    				// All three fields are known to be non-empty at this point.
    				int year = Integer.parseInt(yStr);
    				int month = Integer.parseInt(mStr);
    				int day = Integer.parseInt(dStr);
    				int cur_year = Calendar.getInstance().get(Calendar.YEAR);
    				// Accepted years run from 1850 through the current year, both inclusive.
    				if (1850 > year || year > cur_year) {
    					strWarn = "1850 < " + res.getString(R.string.year) + " < " + String.valueOf(cur_year);
        				mErrorDlg.setMessage(strWarn);
        				mErrorDlg.show();
    					return;
    				}
    				if (1 > month || month > 12) {
    					strWarn = "1 <= " + res.getString(R.string.month) + " <= 12";
        				mErrorDlg.setMessage(strWarn);
        				mErrorDlg.show();
    					return;
    				}
    				// The day is checked only against 1 to 31, whatever the month.
    				if (1 > day || day > 31) {
    					strWarn = "1 <= " + res.getString(R.string.day) + " <= 31";
        				mErrorDlg.setMessage(strWarn);
        				mErrorDlg.show();
    					return;
    				}

    				// Re-encodes the date as zero-padded yyyyMMdd, so 1985, 3, 7 becomes
    				// "19850307", the form the prefill code splits apart.
    				customer.mBirthday = String.format("%d%02d%02d", year, month, day);
    				customer.mComments = mComment.getText().toString();

    				// For an update the selected id is copied into the record so updateCustomer
    				// targets that row.
    				if(CustomerInfo.SEL_CUSTOMER_ID < 0){
    					mTCSDB.insertCustomer(customer);
    					
    				}else{
    					customer.mId = CustomerInfo.SEL_CUSTOMER_ID;
    					mTCSDB.updateCustomer(customer);
    				}
    				
    				// Result code 2 tells the caller that a save happened; Cancel finishes without
    				// setting a result.
    				setResult(2);
    	        	CustomerInfo_Activity.this.finish();
	            }
    		});

    		Button btnCancel = (Button)findViewById(R.id.buttonCancel);
    		btnCancel.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	CustomerInfo_Activity.this.finish();
	            }
    		});
    	}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		if(mTCSDB != null)
			mTCSDB.close();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if(mTCSDB != null)
			mTCSDB.open(Main_Activity.mDBFilePath);

    	SharedPreferences prefs = getSharedPreferences(Main_Activity.PREF_NAME, MODE_PRIVATE);
    	// Falls back to "en" when no language was saved, and applies it to the base context.
    	String lan_code = prefs.getString("LanguageCode", "en");
		System_Activity.setLocale(lan_code, getBaseContext());
	}
}
