/*
 * Shows up to four stored results of one measurement mode for the selected customer side by side,
 * each with a score, letter grade, progress bar, date and skin images. Values, record ids, dates,
 * count and mode index come in as intent extras, and images are loaded from files named by record
 * id and measurement name under external storage. A full-screen toggle shows an overlay layout;
 * the exit button and back key first leave full-screen mode and close the screen only on a second
 * press. Like the customer form, it redirects to Main_Activity when MeasureInfo.measure_count is
 * zero.
 */
package com.calvilix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DataView_Activity extends Activity {
	Resources res;
	SkinResultData.MeasureMode mMode;
	/**
	 * Shared by the toggle button, the exit button and the back key, which all flip it and pass it
	 * to changeViewMode.
	 */
	boolean mFullScreen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        if(MeasureInfo.measure_count == 0){
    		intent = new Intent(this, Main_Activity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
    	}else{
	        setContentView(R.layout.data_view);
	        res = getResources();
	    	
			TextView tvCustomerInfo = (TextView)findViewById(R.id.customer);
			tvCustomerInfo.setText(CustomerInfo.SEL_CUSTOMER_INFO);
	        
	        ImageButton btnExit = (ImageButton)findViewById(R.id.buttonExit);
	        btnExit.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(mFullScreen){
	            		mFullScreen = !mFullScreen;
	            		changeViewMode(mFullScreen);
	            	}else{
	            		DataView_Activity.this.finish();
	            	}
	            }
	        });

	        int[] date_ids = {R.id.textDate1, R.id.textDate2, R.id.textDate3, R.id.textDate4};
	        int[] value_ids = {R.id.textScore1, R.id.textScore2, R.id.textScore3, R.id.textScore4};
	        int[] grade_ids = {R.id.textGrade1, R.id.textGrade2, R.id.textGrade3, R.id.textGrade4};
	        int[] prog_ids = {R.id.prgScore1, R.id.prgScore2, R.id.prgScore3, R.id.prgScore4};
	        int[] skin_ids = {R.id.SkinImage1, R.id.SkinImage2, R.id.SkinImage3, R.id.SkinImage4};
	        int[] fullskin_ids = {R.id.SkinFullImage1, R.id.SkinFullImage2, R.id.SkinFullImage3, R.id.SkinFullImage4};
	        // There are exactly four slots, and the result loop indexes these arrays by position,
	        // so the count passed in must not exceed four.
	        SkinView[] skin_view = new SkinView[4];
	        SkinView[] full_skin_view = new SkinView[4];
	        
			for(int i = 0; i < 4; i++) {
				skin_view[i] = (SkinView)findViewById(skin_ids[i]);
				skin_view[i].setLiveMode(false);
				
				full_skin_view[i] = (SkinView)findViewById(fullskin_ids[i]);
				// Only the small views get the one-pixel white border.
				skin_view[i].setBorder(0xffffffff, 1);
			}
	        
	        intent = getIntent();
	    	int[] values = intent.getIntArrayExtra(SkinResult_Activity.RESULT_DATA);
	    	int[] ids = intent.getIntArrayExtra(SkinResult_Activity.RESULT_ID);
	    	String[] dates = intent.getStringArrayExtra(SkinResult_Activity.RESULT_DATE);
	    	int count = intent.getIntExtra(SkinResult_Activity.RESULT_COUNT, 0);
	    	int mode_index = intent.getIntExtra(Extra_Name.MODE, -1);
	    	// The whole result section is skipped when the mode extra is missing (default -1) or
	    	// either int array is absent.
	    	if((mode_index >= 0) && (values != null) && (ids != null)){
	    		// The index is an ordinal of MeasureMode; the same ordinal picks the measurement
	    		// name from the string array and from MeasureInfo.name.
	    		mMode = SkinResultData.MeasureMode.values()[mode_index];
	    		String strValue, strImageFile, strResImageFile, strGrade;
	    		
	    		TextView tvTitle = (TextView)findViewById(R.id.title);
	    		String[] measure = res.getStringArray(R.array.measurement);
		        String strResult = getResources().getString(R.string.title_data_view) + " - ";
		        // a multi-line measurement name goes to the second title line
		        int n = measure[mMode.ordinal()].indexOf('\n', 0);
		        // A name containing a newline shows in full on the second title line and the first
		        // keeps only the "title - " prefix; otherwise the name is appended to the first
		        // line.
		        if(n >= 0){
		        	TextView tvTitle2 = (TextView)findViewById(R.id.title2);
		        	tvTitle2.setVisibility(View.VISIBLE);
		        	tvTitle2.setText(measure[mMode.ordinal()]);
		        }else{
		        	strResult += measure[mMode.ordinal()];
		        }
		        tvTitle.setText(strResult);
		        
		        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/skin_image/";
	       
	    		for(int i = 0; i < count; i++){
	    			strGrade = " ";
	    			// A negative value means the slot has no result: score and grade stay blank,
	    			// the bar is set to 0 and no images load, but the date is still shown.
	    			if(values[i] < 0){
	    				values[i] = 0;
	    				strValue = " ";
	    			}else{
	    				strValue = String.valueOf(values[i]);
	    				// grade index 0 is shown as 'A'
	    				strGrade = String.format("%c", 65 + Measure_Activity.getGrade(values[i], mMode.ordinal(), CustomerInfo.SEL_CUSTOMER_AGE));
	    				
						// For record id 12 this gives path + "12_" + the measurement name +
						// ".jpg".
						strImageFile = String.format("%s%d_%s.jpg", path, ids[i], MeasureInfo.name[mMode.ordinal()]);
						skin_view[i].setImageFile(strImageFile);
						// The full-screen view reuses the image already decoded by the small view
						// rather than reading the file again.
						full_skin_view[i].setImage(skin_view[i].getImage());
						
						skin_view[i].setTouchAction(true);
						full_skin_view[i].setTouchAction(true);
	    			
						// SkinTone has no result overlay; the other modes try the _res.jpg file
						// and fall back to _res.bmp when setResImageFile returns false.
						if(mMode != SkinResultData.MeasureMode.SkinTone){
							strResImageFile = String.format("%s%d_%s_res.jpg", path, ids[i], MeasureInfo.name[mMode.ordinal()]);
			    			if(!skin_view[i].setResImageFile(strResImageFile)){
			    				strResImageFile = String.format("%s%d_%s_res.bmp", path, ids[i], MeasureInfo.name[mMode.ordinal()]);
			    				skin_view[i].setResImageFile(strResImageFile);
			    			}
			    			full_skin_view[i].setResImage(skin_view[i].getResImage());
						}
	    			}
	    			String strDate = TCS_DB.formDate(dates[i]);
	    			// Keeps only the first ten characters of the formatted date.
	    			strDate = strDate.substring(0, 10);
	    			
	    			TextView tv = (TextView)findViewById(value_ids[i]);
	    			ProgressBar prg = (ProgressBar)findViewById(prog_ids[i]);
	    			TextView tvGrade = (TextView)findViewById(grade_ids[i]);
	    			TextView tvDate = (TextView)findViewById(date_ids[i]);
	    			
	    			tv.setText(strValue);
	    			prg.setProgress(values[i]);
	    			tvGrade.setText(strGrade);
	    			tvDate.setText(strDate);
	    		}
	    	}
	    	
	        Button btnFull = (Button)findViewById(R.id.checkFullScreen);
	        btnFull.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFullScreen = !mFullScreen;
					changeViewMode(mFullScreen);
				}
	        });
    	}
	}
	
	/**
	 * Converts dp to pixels with rounding: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, cast down
	 * to 15.
	 */
	public int getPixel(int dp) 
	{
		float density = getResources().getDisplayMetrics().density;
		return (int)((dp * density) + 0.5);
	}
	
	/**
	 * Full-screen mode shows the overlay layout and the black view and disables the toggle button,
	 * so only exit or back can leave it.
	 */
	public void changeViewMode(boolean bFullScreen){
		int full_show;
		boolean btn_enable;
		
		if (bFullScreen) {
			full_show = View.VISIBLE;
			btn_enable = false;
		} else {
			full_show = View.GONE;
			btn_enable = true;
		}
		
		Button btn = (Button)findViewById(R.id.checkFullScreen);
		btn.setEnabled(btn_enable);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.layoutFull);
		layout.setVisibility(full_show);
		TextView tvData = (TextView)findViewById(R.id.black);
		tvData.setVisibility(full_show);
	}
	
    @Override
    public void onBackPressed() 
    {
    	// In full-screen mode, back only leaves that mode; a second press closes the screen.
    	if(mFullScreen){
    		mFullScreen = !mFullScreen;
    		changeViewMode(mFullScreen);
    	}else{
    		super.onBackPressed();
    	}
    }
}
