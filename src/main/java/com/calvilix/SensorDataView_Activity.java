/*
 * Shows a customer's stored sensor results as up to four colored bars and a skin-type chart, with
 * one dated row per entry. The values, dates, sebum and moisture arrays and their count arrive as
 * intent extras. Each bar is colored by the grade Measure_Activity.getGrade assigns for the mode
 * and the customer's age.
 */
package com.calvilix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

public class SensorDataView_Activity extends Activity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	
        super.onCreate(savedInstanceState);
        // Without a measurement count only the main screen is launched and no layout is set.
        if(MeasureInfo.measure_count == 0)
		{	
			Intent intent = new Intent(this, Main_Activity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
		}
		else
		{	
			setContentView(R.layout.sensor_data_view);
			
			TextView tvDescription = (TextView) findViewById(R.id.customer);
		    tvDescription.setText(CustomerInfo.SEL_CUSTOMER_INFO);
			
			Resources res = getResources();
			
			GraphView graph = (GraphView) this.findViewById(R.id.Graph);
			graph.setGraph(GraphView.GraphType.Vertical);
			graph.setMaxY(100);
			graph.setFormat("%.0f");  
	        graph.showLine(false);
	        graph.showValue(false);
	        graph.setBackColor(Color.TRANSPARENT);
	        
	        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	        int w = displayMetrics.widthPixels;
	        int h = displayMetrics.heightPixels;
	        
	        // scale the text relative to a 1280 pixel long side
	        float f = w > h ? w / 1280.0f : h / 1280.0f;
	        // Example: a 1920 by 1080 display gives f = 1.5 and a text size of 24.
	        graph.setTextSize(16.0f * f);
	        
			Intent intent = getIntent();
			int mode = intent.getIntExtra(Extra_Name.MODE, -1);
			int[] iData = intent.getIntArrayExtra(SkinResult_Activity.RESULT_DATA);
			String[] strDate = intent.getStringArrayExtra(SkinResult_Activity.RESULT_DATE);			
			int[] iSebum = intent.getIntArrayExtra(SkinResult_Activity.RESULT_SEBUM);
			int[] iMoist = intent.getIntArrayExtra(SkinResult_Activity.RESULT_MOIST);		
			int nCount = intent.getIntExtra(SkinResult_Activity.RESULT_COUNT, 0);
			// Charts are filled only for a non-negative mode with data. nCount must be at most 4
			// and within every array's length, and the date, sebum and moisture arrays must be
			// present whenever nCount is positive.
			if(mode >= 0 && iData!=null)
			{
				TextView tvTitle = (TextView) findViewById(R.id.title);
			    String strResult = getResources().getString(R.string.result) + " - " + getResources().getString(R.string.sensor);
			    tvTitle.setText(strResult);
			    SkinType skin_type = (SkinType) findViewById(R.id.skin_type);
				int[] img_pt_ids = { R.drawable.pt_red, R.drawable.pt_orange, R.drawable.pt_green, R.drawable.pt_blue };
				skin_type.init(4, img_pt_ids);

				int txt_date_ids[] = { R.id.txtData1, R.id.txtData2, R.id.txtData3, R.id.txtData4 };
			    int rt_date_ids[] = { R.id.rtData1, R.id.rtData2, R.id.rtData3, R.id.rtData4 };
			    
				double[][] datas = new double[1][4];			
				int[] bar_clrs = new int[] {0, 0, 0, 0};
				String[] graph_dates = new String[4];
			    
				int a_clr = res.getColor(R.color.A);
	            int b_clr = res.getColor(R.color.B);
	            int c_clr = res.getColor(R.color.C);
				
				int i = 0;
				for(i = 0; i < nCount; i++)
				{					
					// Bars take the entries in reverse, while the date rows and skin-type points
					// below keep the given order. With nCount 3, bars 0 to 2 hold iData[2],
					// iData[1] and iData[0].
					datas[0][i] = iData[nCount - i - 1];
					String date = TCS_DB.formDate(strDate[nCount - i - 1]);
					// Replacing the date's space with a line break splits the label onto two lines
					// under the bar.
					graph_dates[i] = date.replace(" ", "\r\n");					
					date = TCS_DB.formDate(strDate[i]);
					
	            	skin_type.setValue(i, iMoist[i], iSebum[i]);
										
					TextView tv = (TextView) findViewById(txt_date_ids[i]);
					TextView rt = (TextView) findViewById(rt_date_ids[i]);
					tv.setText(date);
					tv.setVisibility(View.VISIBLE);
					rt.setVisibility(View.VISIBLE);
					
					// The grade comes from the reversed bar value. Grades 0, 1 and 2 map to colors
					// A, B and C, and any other grade leaves that bar's color at 0.
					int grade = Measure_Activity.getGrade((int)datas[0][i], mode, CustomerInfo.SEL_CUSTOMER_AGE);
	            	if(grade == 0)
	            		bar_clrs[i] = a_clr;    
	            	else if(grade == 1)
	            		bar_clrs[i] = b_clr;    
	            	else if(grade == 2)
	            		bar_clrs[i] = c_clr;    	
				}
				
				// mark the remaining slots as empty
				for(; i < 4; i++)
				{	
					datas[0][i] = -1;
				}
				// Slots past nCount keep bar color 0 and a null x label.
				graph.setBarColor(bar_clrs);
				graph.setValues(datas);
				graph.setXlabels(graph_dates);
				
			}

			ImageButton btnExit = (ImageButton)findViewById(R.id.buttonExit);
	        btnExit.setOnClickListener(new OnClickListener() 
	        {
	
				@Override
				public void onClick(View v) 
				{
					finish();				
				}    	
	        });
		}
    }
}
