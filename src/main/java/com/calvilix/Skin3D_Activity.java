/*
 * Full-screen activity that hosts the 3D skin view. If no measurement exists yet, it sends the
 * user back to Main_Activity. Otherwise it reads the image path and keratin flag from the intent
 * and passes them, with mHandler, to the TouchSurfaceView. It then holds a non-cancelable progress
 * dialog open until the renderer posts MSG_COMPLETE, which dismisses the dialog and reveals the
 * exit button.
 */
package com.calvilix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

/** 
 * 3D 피부 Activity
 */
public class Skin3D_Activity extends Activity {
	
	private TouchSurfaceView mGLSurfaceView;
	MyProgressDialog mMyProDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		super.onCreate(savedInstanceState);
		
		// In this branch no content view is set and mGLSurfaceView stays null, which is why
		// onResume and onPause test it.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
		} else {
			setContentView(R.layout.skin_3d);
			
			Intent intent = getIntent();
			
			String strSkinImage = intent.getStringExtra(Measure_Activity.IMAGE_PATH);
			boolean bKeratinMode = intent.getBooleanExtra(Measure_Activity.KERATIN_MODE, false);
			
			mGLSurfaceView = (TouchSurfaceView)findViewById(R.id.skin_3d_view);		
			mGLSurfaceView.init(mHandler, strSkinImage, bKeratinMode);
			mGLSurfaceView.requestFocus();
			mGLSurfaceView.setFocusableInTouchMode(true);
			
			ImageButton exit_btn = (ImageButton)findViewById(R.id.exit_btn);
			exit_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();					
				}
			});
			
			mMyProDlg = MyProgressDialog.createPrgsDlg(this, true);
			// The user cannot dismiss the dialog; only MSG_COMPLETE closes it.
			mMyProDlg.setCancelable(false);
		}
	}

	@Override
    protected void onResume() 
    { 
		super.onResume();
		// Forwards the lifecycle call so the GL view resumes its render thread.
		if (mGLSurfaceView != null)
			mGLSurfaceView.onResume();
    } 
    
	@Override
    protected void onPause() 
	{
		super.onPause();
    	if (mGLSurfaceView != null)
    		mGLSurfaceView.onPause();
	}

	/**
	 * Equals the value that SkinRenderer.onSurfaceCreated sends with sendEmptyMessage(1).
	 */
	public final int MSG_COMPLETE = 1;
	/**
	 * Created while the activity is being constructed, so messages sent from the GL thread are
	 * handled on the UI thread, where the dialog and views can be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {  
			if (msg.what == MSG_COMPLETE) {
				mMyProDlg.dismiss();
				findViewById(R.id.exit_btn).setVisibility(View.VISIBLE);
			}
		}
	};	
}
