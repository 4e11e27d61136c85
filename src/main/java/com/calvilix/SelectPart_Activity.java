/*
 * Chooses between skin and hair measurement, or between their histories when started in view-data
 * mode, and passes the incoming extras on to the next screen. A stored measure mode can skip the
 * choice: Skin or Hair opens that part's screen straight from onCreate, while any other part waits
 * for a button. onActivityResult then decides whether to leave along with the child, so in a
 * single-part mode this screen closes as soon as its child returns. The service is bound between
 * onResume and onPause to receive page packets and show disconnect alerts.
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvilix.System_Activity.MeasurePart;

public class SelectPart_Activity extends Activity 
{
	/**
	 * Null unless MSSConnect.CONNECT held at creation; onResume and onPause test it before binding
	 * or unbinding.
	 */
	MSSServiceConnection mMSSConnection;
	MSS_Service mMSSService;
	
	int skin_lens;
	int hair_lens;
	
	/**
	 * Read from preferences in onCreate and checked again in onActivityResult to decide whether to
	 * finish.
	 */
	MeasurePart part;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	
        super.onCreate(savedInstanceState);
        // Without a measurement count the activity only launches the main screen and sets no
        // layout.
        if(MeasureInfo.measure_count == 0)
		{	
			Intent intent = new Intent(this, Main_Activity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
		}
		else
		{
			setContentView(R.layout.select_part);
		    
		    TextView tvDescription = (TextView) findViewById(R.id.customer);
		    tvDescription.setText(CustomerInfo.SEL_CUSTOMER_INFO);
		    
		    Intent intent = getIntent();
		    // View-data mode only changes the title here; moveSkin and moveHair read the same flag
		    // again to pick result screens instead of measuring ones.
		    boolean bView = intent.getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);
		    if(bView)
		    {
		    	TextView tvTitle = (TextView)findViewById(R.id.title);
		    	tvTitle.setText(getResources().getString(R.string.data_history));
		    }
		    Button btnSkin = (Button)findViewById(R.id.btnSkin);
		    btnSkin.setOnClickListener(new OnClickListener() {
		    	
				@Override
				public void onClick(View v) 
				{
					moveSkin();
				}
		    	
		    });
		    
		    Button btnHair = (Button)findViewById(R.id.btnHair);
		    btnHair.setOnClickListener(new OnClickListener() {
		    	
		    	@Override
		    	public void onClick(View v)
		    	{
		    		moveHair();
		    	}
		    	
		    });
		    
		    ImageButton btnBack = (ImageButton)findViewById(R.id.buttonBack);
		    btnBack.setOnClickListener(new OnClickListener() 
		    {
		
				@Override
				public void onClick(View v) 
				{
					finish();				
				}    	
		    });
		    
		    ImageButton btnHome = (ImageButton)findViewById(R.id.buttonHome);
		    btnHome.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) 
				{
					Resources res = getResources();
			    	
			    	AlertDialog.Builder ad = new AlertDialog.Builder(SelectPart_Activity.this);
			    	ad.setTitle(res.getString(R.string.confirm));
			    	ad.setMessage(res.getString(R.string.home_msg));
			    	ad.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
							
							changePage(packetCommand.PAGE_MAIN);
						}
					});
			    	
			    	ad.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					});
			    	
			    	ad.show();				
				}
		    	
		    });
	        
	        SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, MODE_PRIVATE);
	        skin_lens = 1;
	        // A stored hair lens of 1, or none at all, becomes 3; other stored values are kept.
	        hair_lens = pref.getInt("HairLens", 1);
	        if(skin_lens == 1)
	        	skin_lens = 1;
	        else
	        	skin_lens = 2;
	        if(hair_lens == 1)
	        	hair_lens = 3;
	        if(MSSConnect.CONNECT)
		    {
		    	this.mMSSConnection = new MSSServiceConnection();
		    }
		    
		    // The stored value is used as an ordinal of MeasurePart, so it must lie within the
		    // enum's range or the values() lookup throws; with nothing stored, ordinal 1 is used.
		    int mode_index = pref.getInt("MeasureMode", 1);
		    part = MeasurePart.values()[mode_index];
		    // Skin and Hair open their screen at once; a part not listed here, such as SkinHair,
		    // leaves the user on this screen to choose.
		    switch(part)
		    {
		    case Skin:
		    	moveSkin();
		    	break;
		    	
		    case Hair:
		    	moveHair();
		    	break;
		    }
		    
		    ImageButton btnNext = (ImageButton)findViewById(R.id.buttonNext);
		    btnNext.setEnabled(false);
		}
    }
    
    private void moveSkin()
    {  
    	Intent intent;
		boolean bView = getIntent().getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);
		if(bView)
		{
			intent = new Intent(this, SkinResult_Activity.class);
		}
		else
		{
			intent = new Intent(this, SelectCourse_Activity.class);
		}
		// Copies every extra of this activity's intent, so the view-data flag and any other extras
		// reach the next screen.
		intent.putExtras(getIntent());
		startActivityForResult(intent, 0);
    }
    
    private void moveHair()
    {
    	Intent intent;
		boolean bView = getIntent().getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false);		
		if(bView)
		{
			intent = new Intent(this, HairResult_Activity.class);
		}
		else
		{			
			intent = new Intent(this, SelectHairMeasure_Activity.class);
		}
		intent.putExtras(getIntent());
		// The request code is 0 in both moves; onActivityResult acts only on resultCode and part.
		startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
		if(this.mMSSConnection != null)
		{
			bindService(new Intent(this, MSS_Service.class), this.mMSSConnection, Context.BIND_AUTO_CREATE);
		}    	
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
		if(this.mMSSConnection != null)
		{
			if(this.mMSSService != null)
			{
				// Detaching the handler before unbinding keeps the service from posting packets to
				// a paused screen.
				this.mMSSService.setHandler(null);
			}
			
			unbindService(this.mMSSConnection);
		}
    }
    
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {

	         switch(msg.what) {
	         case packetCommand.CATEGORY_PAGE:
	        	 byte[] packet = (byte[]) msg.obj;
	        	 if(packet != null)
	        	 {
	        		 byte status = packetProc.parsingStatus(packet);        
	        		 byte type = packetProc.parsingType(packet);
	        		 // The service check comes first, so pageChanged runs only while bound. The
	        		 // packet is acknowledged only when pageChanged acted on it and its status is
	        		 // a get or set request.
	        		 if(SelectPart_Activity.this.mMSSService != null && pageChanged(type) && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ))
	        		 {	 
	        			 SelectPart_Activity.this.mMSSService.sendAckPacket(packet);
	        		 }
	        	 }
		 		 break;
	 	      
	         case packetCommand.SOCKET_ERROR:
	        	 // The alert text is this fixed string rather than a string resource.
	        	 String disconnect = "Disconnect";
	        	 if(disconnect!=null)
	        	 {	 
	        		 AlertDialog.Builder ad = new AlertDialog.Builder(SelectPart_Activity.this);
		 			 Resources res = getResources();
		 			 ad.setTitle(res.getString(R.string.confirm));
		 			 ad.setMessage(disconnect);
		 			 ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int which) 
		 				{
		 					dialog.dismiss();
		 				}
		 			}); 
		 			ad.show();  
	        	 }
		 	    break;

	         default:
	         }
		}
	};

	class MSSServiceConnection implements ServiceConnection
	{	
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			SelectPart_Activity.this.mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if(SelectPart_Activity.this.mMSSService != null)
			{
				SelectPart_Activity.this.mMSSService.setHandler(handler);
			}			
		}

		public void onServiceDisconnected(ComponentName name)
		{
			SelectPart_Activity.this.mMSSService = null;
		}
	}  
	
	/**
	 * Sends the page request to the device when linked and bound, leaving navigation to the
	 * answering packet; otherwise it navigates at once. A RemoteException is printed and ignored.
	 */
	private void changePage(byte pageType)
	{
		if(MSSConnect.CONNECT && mMSSService != null) 
		{	
			try 
			{
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, pageType, null, (byte)0); 	
			}
			catch(RemoteException re )
			{
				re.printStackTrace();				
			}			
		}
		else
		{
			pageChanged(pageType);
		}
	}
	
	/**
	 * Only PAGE_MAIN is handled: it reopens the main activity at the top of the stack and returns
	 * true. Every other page type returns false, which also stops handler from acknowledging the
	 * packet.
	 */
	private boolean pageChanged(byte pageType)
	{
		boolean res = true;
		if(pageType == packetCommand.PAGE_MAIN)
		{
			Intent intent = new Intent(this, Main_Activity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
		}
		else
		{	
			res = false;
		}
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {	
		// For result code 1 from the child in a single-part mode, the code is passed up with
		// setResult(1) and this screen closes. In SkinHair mode a no-data warning shows instead,
		// and the user stays to pick the other part.
		if(resultCode == 1)
		{
			if(part != MeasurePart.SkinHair)
			{
				setResult(1);
				finish();
			}
			else
			{	
				Resources res = getResources();
				AlertDialog dlg = new AlertDialog.Builder(SelectPart_Activity.this).setTitle(
						res.getString(R.string.warning)).setMessage(res.getString(R.string.no_data)).setPositiveButton(res.getString(R.string.ok),
				        	        new DialogInterface.OnClickListener() {
					        			public void onClick(DialogInterface dialog, int whichButton) {
					        				dialog.cancel();
		        						}
		        					}).create();
				dlg.show();
			}	
		}
		else if(part != MeasurePart.SkinHair)
		{
			finish();
		}
	 }
}
