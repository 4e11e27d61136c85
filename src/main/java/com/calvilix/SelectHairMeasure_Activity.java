/*
 * Lets the user pick one of five hair or scalp measurements and opens the matching measuring
 * screen, then keeps the result ids each screen returns. A button press records its id in
 * mSelBtnId and asks for page 6 through changePage. When a device link is configured and the
 * service is bound, that request goes to the service, and navigation waits until a page packet
 * comes back through handler into pageChanged; otherwise pageChanged runs at once. onResume binds
 * the service and onPause clears its handler and unbinds, so packets reach this screen only while
 * it is in the foreground.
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

public class SelectHairMeasure_Activity extends Activity implements OnClickListener 
{
	/**
	 * Created in onCreate only when MSSConnect.CONNECT is true; while it stays null, onResume and
	 * onPause skip binding and unbinding entirely.
	 */
	MSSServiceConnection mMSSConnection;
	/**
	 * Set by the connection callbacks and null until the first bind completes or after a
	 * disconnect, so each use checks it first.
	 */
	MSS_Service mMSSService;
	
	public static final String RESULT_ID = "ResultID";
	public static final String MEASURED = "Measured";	
		
	/**
	 * Id of the last pressed measurement button. It is kept in a field because pageChanged may run
	 * later from a service packet, and onActivityResult uses it to restyle that button.
	 */
	int mSelBtnId;
	String[] measure_items = {"scalp_type", "hair_thickness", "hair_pore", "hair_count", "hair_area"};
	
	/**
	 * Each result id starts at -1 and is passed to its measuring screen, then replaced by whatever
	 * that screen returns with result code 5.
	 */
	int mScalpTypeId = -1;
	int mThicknessId = -1;
	int mHairPoreId = -1;
	int mHairCountId = -1;
	int mHairAreaId = -1;
	int hair_lens;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	
        super.onCreate(savedInstanceState);
        // With no measurement count the screen falls back to the main activity; no layout is set,
        // so none of the view lookups below run in that case.
        if(MeasureInfo.measure_count == 0)
		{	
			Intent intent = new Intent(this, Main_Activity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
		}
		else
		{
		    setContentView(R.layout.select_hair_measure);
		    
		    TextView tvDescription = (TextView) findViewById(R.id.customer);
		    tvDescription.setText(CustomerInfo.SEL_CUSTOMER_INFO);
		    
		    // All five buttons share this activity's onClick; which measurement opens is decided
		    // later from the pressed view's id.
		    int[] measure_id = { R.id.btnScalpType, R.id.btnHairCount, R.id.btnThickness, R.id.btnPore, R.id.btnArea };
		    		    
		    for(int i = 0; i < measure_id.length; i++)
		    {
		    	Button btn = (Button)findViewById(measure_id[i]);
		    	btn.setOnClickListener(this);
		    }
		    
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
			    	
			    	AlertDialog.Builder ad = new AlertDialog.Builder(SelectHairMeasure_Activity.this);
			    	ad.setTitle(res.getString(R.string.confirm));
			    	ad.setMessage(res.getString(R.string.home_msg));
			    	ad.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
							
							// Goes through changePage, so with a bound service the main screen
							// opens only after the answering page packet arrives.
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
		    
		    Button btnResult = (Button)findViewById(R.id.btnResult);
		    btnResult.setOnClickListener(new OnClickListener() {
		    	
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(SelectHairMeasure_Activity.this, HairResult_Activity.class);
					// Tells the result screen whether at least one measurement finished here;
					// onActivityResult sets this flag on result code 5.
					intent.putExtra(MEASURED, mMeasureDone);
					startActivityForResult(intent, 0);	
				}
		    	
		    });
		    
		    ImageButton btnNext = (ImageButton)findViewById(R.id.buttonNext);
		    btnNext.setEnabled(false);
		    
		    if(MSSConnect.CONNECT)
		    {
		    	this.mMSSConnection = new MSSServiceConnection();
		    }
		    
		    SharedPreferences pref = getSharedPreferences(Main_Activity.PREF_NAME, MODE_PRIVATE);
        	// A stored lens value of 1, or no stored value, becomes 3 before setLense sends it;
        	// any other stored value, for example 2, is sent unchanged.
        	hair_lens = pref.getInt("HairLens", 1);
        	if(hair_lens == 1)
        		hair_lens = 3;        	
		}
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
		if(this.mMSSConnection != null)
		{
			// Binding on every resume lets onServiceConnected install the handler again and resend
			// the lens each time the screen returns.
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
				// Clears the handler before unbinding so the service stops posting packets to a
				// paused screen.
				this.mMSSService.setHandler(null);
			}
			
			unbindService(this.mMSSConnection);
		}
    }
    
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// status and type stay 0 when the message carries no packet.
			byte[] packet = (byte[]) msg.obj;

			byte status = 0;
			byte type = 0;        	
			if(packet!=null)
			{
				status = packetProc.parsingStatus(packet);  
				type = packetProc.parsingType(packet);
			}        			      	
	         switch(msg.what) {
	         case packetCommand.CATEGORY_PAGE:
	        	 if(packet != null)
	        	 {	
	        		 // The return value of pageChanged is ignored here; a page type it does not
	        		 // know simply causes no navigation.
	        		 pageChanged(type);
	        	 }
		 		 break;
	 	      
	         case packetCommand.SOCKET_ERROR:
	        	AlertDialog.Builder ad = new AlertDialog.Builder(SelectHairMeasure_Activity.this);
	 			Resources res = getResources();
	 			ad.setTitle(R.string.discon_title);
	 			ad.setMessage(res.getString(R.string.discon_msg));
	 			ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
	 				public void onClick(DialogInterface dialog, int which) 
	 				{
	 					dialog.dismiss();
	 				}
	 			}); 
	 			ad.show();  
		 	    break;

	         default:	         
	         }
	         
	         // The acknowledgement depends only on the status byte, so a get or set request is
	         // acknowledged whether or not pageChanged acted on its page type.
	         if(SelectHairMeasure_Activity.this.mMSSService != null && (status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ))
	         {
	        	 SelectHairMeasure_Activity.this.mMSSService.sendAckPacket(packet);
			 }
		}
	};

	class MSSServiceConnection implements ServiceConnection
	{	
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			SelectHairMeasure_Activity.this.mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if(SelectHairMeasure_Activity.this.mMSSService != null)
			{
				SelectHairMeasure_Activity.this.mMSSService.setHandler(handler);
				// The stored lens setting is sent again on every bind, as soon as the service is
				// available.
				setLense((byte)hair_lens);
			}			
		}

		public void onServiceDisconnected(ComponentName name)
		{
			SelectHairMeasure_Activity.this.mMSSService = null;
		}
	}  
	
	/**
	 * With a device link and a bound service the request is only sent, and navigation happens when
	 * the answering page packet reaches handler. Otherwise, including when the link is configured
	 * but not yet bound, it navigates directly. A RemoteException is printed and leaves the screen
	 * where it is.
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
	 * Returns true when the page type was acted on. PAGE_MAIN opens the main activity at the top
	 * of the stack, and type 6 opens the screen for the button in mSelBtnId along with that
	 * measurement's current id. Any other type returns false.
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
		else if(pageType == 6)
		{
			Intent intent = null;
			// A mSelBtnId that matches none of the cases leaves intent null, and nothing starts.
			switch(mSelBtnId)
			{
			case R.id.btnScalpType:
				intent = new Intent(this, ScalpType_Activity.class);
				intent.putExtra(ScalpType_Activity.SCALP_TYPE_ID, mScalpTypeId);
				break;
				
			case R.id.btnThickness:
				intent = new Intent(this, HairMeasure_Activity.class);
				// The thickness, pore and count measurements share one activity, told apart by
				// MEASURE_MODE, and each one passes its own previous id.
				intent.putExtra(HairMeasure_Activity.MEASURE_MODE, HairMeasure_Activity.HAIR_THICKNESS_MODE);
				intent.putExtra(HairMeasure_Activity.HAIR_THICKNESS_ID, mThicknessId);
				break;
				
			case R.id.btnPore:
				intent = new Intent(this, HairMeasure_Activity.class);
				intent.putExtra(HairMeasure_Activity.MEASURE_MODE, HairMeasure_Activity.HAIR_PORE_MODE);
				intent.putExtra(HairMeasure_Activity.HAIR_PORE_ID, mHairPoreId);
				break;
	
			case R.id.btnArea:
				intent = new Intent(this, HairArea_Activity.class);
				intent.putExtra(HairArea_Activity.HAIR_AREA_ID, mHairAreaId);
				break;
				
			case R.id.btnHairCount:
				intent = new Intent(this, HairMeasure_Activity.class);
				intent.putExtra(HairMeasure_Activity.MEASURE_MODE, HairMeasure_Activity.HAIR_COUNT_MODE);
				intent.putExtra(HairMeasure_Activity.HAIR_COUNT_ID, mHairCountId);
				break;
			}
			
			if(intent!=null)
			{	
				// mResultId is sent with every measuring screen.
				intent.putExtra(RESULT_ID, mResultId);
				startActivityForResult(intent, 0);
			}	
		}
		else
		{	
			res = false;
		}
		return res;
	}
	
	boolean mMeasureDone = false;
	int mResultId = -1;
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {	
		// Code 5 means a measurement finished. The ids the child returned are taken, and any id it
		// did not return keeps its value. data must be non-null here.
		if(resultCode == 5)
		{
			mMeasureDone = true;
			mScalpTypeId = data.getIntExtra(ScalpType_Activity.SCALP_TYPE_ID, mScalpTypeId);
			mThicknessId = data.getIntExtra(HairMeasure_Activity.HAIR_THICKNESS_ID, mThicknessId);
			mHairPoreId = data.getIntExtra(HairMeasure_Activity.HAIR_PORE_ID, mHairPoreId);
			mHairCountId = data.getIntExtra(HairMeasure_Activity.HAIR_COUNT_ID, mHairCountId);
			mHairAreaId = data.getIntExtra(HairArea_Activity.HAIR_AREA_ID, mHairAreaId);
			
			// Restyles the pressed button as finished; this relies on mSelBtnId still holding the
			// button that opened this child.
			Button btn = (Button)findViewById(mSelBtnId);
		    btn.setBackgroundResource(R.drawable.hair_measure2_selector);				
		}
		else if(resultCode == 1)
		{
			Resources res = getResources();
			AlertDialog dlg = new AlertDialog.Builder(SelectHairMeasure_Activity.this).setTitle(
					res.getString(R.string.warning)).setMessage(res.getString(R.string.no_data)).setPositiveButton(res.getString(R.string.ok),
			        	        new DialogInterface.OnClickListener() {
				        			public void onClick(DialogInterface dialog, int whichButton) {
				        				dialog.cancel();
	        						}
	        					}).create();
			dlg.show();
		}
	 }

	@Override
	public void onClick(View v) 
	{
		mSelBtnId = v.getId();
		
		// Page type 6 is the request to open the selected measurement screen and is the only type
		// other than PAGE_MAIN that pageChanged handles.
		changePage((byte)6);
	}

	/**
	 * Sends the lens as a set request in the lens category only when the link is configured and
	 * the service is bound; otherwise the call does nothing. Example: a hair_lens of 3 sends byte
	 * 3.
	 */
	private void setLense(byte lense)
	{
		if(MSSConnect.CONNECT && mMSSService != null) 
		{	
			try 
			{
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LENS, lense, null, (byte)0); 	
			}
			catch(RemoteException re )
			{
				re.printStackTrace();				
			}			
		}
	}
}
