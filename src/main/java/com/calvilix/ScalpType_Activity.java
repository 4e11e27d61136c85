/*
 * Shows a screen where the user picks a scalp type from a scrolling gallery of bundled sample
 * images while a live camera view runs beside it. It then records the choice and saves a skin
 * image. Actions go through the bound MSS_Service when MSSConnect.CONNECT is true, and the
 * device's replies come back through the Handler. When not connected, a demo path calls the same
 * pageChanged and cameraChanged methods directly and uses an asset image. The Next button stores
 * the choice in the TCS_DB database for a registered customer, or in intent extras otherwise, and
 * returns it to the caller with result code 5.
 */
package com.calvilix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ScalpType_Activity extends Activity
{
	public static final String SCALP_TYPE = "ScalpType";
	public static final String SCALP_TYPE_ID = "ScalpTypeID";
	public static final String MEASURE_DATE = "ScalpTypeMeasureDate";
	
	/**
	 * Created only in connected mode, so a null value here means demo mode, and onResume and
	 * onPause then skip binding.
	 */
	MSSServiceConnection mMSSConnection;
	ScalpTypeAdapter mScalpTypeAdapter = null;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected, so every send below checks
	 * it for null.
	 */
	MSS_Service mMSSService;
	TextView mConnectState;
	SkinView skin_img[] = new SkinView[2];
	int mViewIndex = 0;
	
	InputStream mTestImageIS;
	
	/**
	 * Tracks the same state as the static MSS_Service.mLive. Both are set together in onCreate and
	 * cameraChanged.
	 */
	boolean live = false;
	Point ptDown = new Point(0,0);
	
	/**
	 * Database row id passed in by the caller; -1 means no scalp type row exists yet, and the Next
	 * button then inserts one.
	 */
	int mDBId;
	Gallery mScalpTypeList;
	
	/**
	 * Receives messages from MSS_Service on the UI thread; msg.what selects the event and msg.obj
	 * carries the raw packet.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { 
			// A message without a packet leaves status and type at 0, so no acknowledgement is
			// sent for it.
			byte[] packet = (byte[])msg.obj;
			byte status = 0;
			byte type = 0;
			
			if ( packet != null )
			{
				status = packetProc.parsingStatus(packet);
				type = packetProc.parsingType(packet); 
			}
			
    		// Only the LED mode, camera and page cases break out of the switch and reach the
    		// acknowledgement at the end; every other case returns first.
    		switch ( msg.what ) 
			{
			case packetCommand.CATEGORY_LEDMODE:
				break;
			
			case packetCommand.CATEGORY_CAMERA:
				cameraChanged(type);
				break;
				
			case packetCommand.CATEGORY_PAGE:
				pageChanged(type);
				break;
				
			// A socket error marks the connection as lost and shows a dialog with a single OK
			// button that only dismisses it.
			case packetCommand.SOCKET_ERROR:
			{
				mConnectState.setBackgroundResource(R.drawable.disconnect);
				AlertDialog.Builder ad = new AlertDialog.Builder(ScalpType_Activity.this);
				Resources res = getResources();
				ad.setTitle(R.string.discon_title);
				ad.setMessage(res.getString(R.string.discon_msg));
				ad.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ad.show();
			}
				return;
				
			// Frames are redrawn only while live, so freezing keeps the last image on screen.
			case packetCommand.UPDATE_IMAGE:
				if ( live == true )
		            skin_img[mViewIndex].updateImage();	
				return;
				
			case packetCommand.SET_LED_MODE:
				setLEDMode(packetCommand.LEDMODE_PL);
				return;
				
			default:
				return;
			}

    		// acknowledge packets that request it
    		if(mMSSService!=null&&(status == packetCommand.STATUS_GET_REQ || status == packetCommand.STATUS_SET_REQ))
    			mMSSService.sendAckPacket(packet);
		}
	};
	View mPrevView = null;
	
	/**
	 * One gallery entry: a decoded asset bitmap and its display name.
	 */
	private class ScalpType
	{
		public Bitmap mImg;
		public String mName;
	}
	
	/**
	 * Fills each gallery cell with an entry's image and name, reusing convertView when the Gallery
	 * supplies one.
	 */
	private class ScalpTypeAdapter extends ArrayAdapter<ScalpType> {
		private ArrayList<ScalpType> items;
		
		public ScalpTypeAdapter(Context context, int textViewResourceId, ArrayList<ScalpType> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
            if ( v == null ) 
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.scalpytype_item, null);
            }
            
            ScalpType scalpe_type = items.get(position);
            if ( scalpe_type != null ) {
                ImageView tvImg = (ImageView) v.findViewById(R.id.scalpTypeImg);
                TextView tvName = (TextView) v.findViewById(R.id.scalpTypeName);
                
                if(tvImg != null) {
                	tvImg.setImageBitmap(scalpe_type.mImg);
                }
                
                if(tvName != null) {
                	tvName.setText(scalpe_type.mName);
                }
            }
            
            return v;
		}
	}
	
    /**
     * Once bound, passes the activity's handler to the service so device packets arrive in
     * handleMessage.
     */
    class MSSServiceConnection implements ServiceConnection {
    	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMSSService = ((MSS_Service.MSS_ServiceBinder) service).getService();
			if ( mMSSService != null ) 
				mMSSService.setHandler(handler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme must be set before super.onCreate so it takes effect for the window.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		// With no measurements, the activity jumps back to the main screen and leaves its views
		// unset. The null checks in onResume and onDestroy cover that case.
		if(MeasureInfo.measure_count == 0)
		{
			Intent intent = new Intent(this, Main_Activity.class);  
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 		
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 		
			startActivity(intent);
		}
		else
		{	
			setContentView(R.layout.scalptype);
			mDBId = getIntent().getIntExtra(SCALP_TYPE_ID, -1);
			
			TextView customerName = (TextView)findViewById(R.id.customer);
			customerName.setText(CustomerInfo.SEL_CUSTOMER_INFO);
			
			mConnectState = (TextView)findViewById(R.id.viewConnectState);
			
			skin_img[0] = (SkinView)findViewById(R.id.SkinImage);
	        skin_img[0].setLiveMode(true);
	        
	        // Tapping the live image toggles between freeze and live through setCamera.
	        skin_img[0].setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					if(live == true)
						setCamera(packetCommand.CAMERA_FREEZE);
					else
						setCamera(packetCommand.CAMERA_LIVE);
				}
			});
	        
	        skin_img[1] = (SkinView)findViewById(R.id.SkinImage2);
	        
	        mScalpTypeList = (Gallery)findViewById(R.id.listScalpType);
	        ArrayList<ScalpType> scalpetypes = new ArrayList<ScalpType>();
	        mScalpTypeAdapter = new ScalpTypeAdapter(this, R.layout.scalpytype_item, scalpetypes);
	        mScalpTypeList.setAdapter(mScalpTypeAdapter);
	        mScalpTypeList.setCallbackDuringFling(false);
	        AssetManager am = getResources().getAssets();
	        String[] scalp_type_n = getResources().getStringArray(R.array.scalp_type_n);
	        String[] scalp_type_file = getResources().getStringArray(R.array.scalp_type_file);
	        
	        // The name and file arrays are read at the same index, so the file array must have at
	        // least as many items as the name array. For file "a" the asset opened is
	        // "scalp_type/a.bmp". An entry whose asset fails to open is skipped and the later
	        // entries shift up.
	        for(int i = 0; i < scalp_type_n.length; i++)
	        {
	        	try {
	        		String strImageFile = String.format("scalp_type/%s.bmp", scalp_type_file[i]);
					InputStream is = am.open(strImageFile);
					ScalpType scalpe_type = new ScalpType();
					scalpe_type.mImg = BitmapFactory.decodeStream(is);
					scalpe_type.mName = scalp_type_n[i];
					is.close();
					mScalpTypeAdapter.add(scalpe_type);
				} 
	        	catch (IOException e) 
				{
					e.printStackTrace();
				}
	        }
	        
	        mScalpTypeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					ScalpType scalpe_type = mScalpTypeAdapter.getItem(arg2);
					// Passes a copy rather than the adapter's bitmap, because onDestroy recycles
					// the adapter bitmaps.
					Bitmap bmp = scalpe_type.mImg.copy(scalpe_type.mImg.getConfig(), false);
					skin_img[1].setImage(bmp, true);
					ImageButton btnNext = (ImageButton)findViewById(R.id.buttonNext);
					// Next stays disabled until a gallery item is selected.
					btnNext.setEnabled(true);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
	        
	        ImageButton btnBack = (ImageButton)findViewById(R.id.buttonBack);
	        btnBack.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			});
	        
	        ImageButton btnNext = (ImageButton)findViewById(R.id.buttonNext);
	        btnNext.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) 
				{
					TCS_DB db = new TCS_DB();
					// The gallery position serves as the scalp type value that is stored or
					// returned.
					int scalp_type = mScalpTypeList.getSelectedItemPosition();
					String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FF/hair_image/";
					String strImageFile = null;
					
					// A negative customer id means no registered customer. The choice and a
					// 14-digit year-to-second timestamp then go only into the intent extras, and
					// the file name has no database id.
					if(CustomerInfo.SEL_CUSTOMER_ID < 0)
					{
						strImageFile = String.format("%s%s.jpg", path, MeasureInfo.hair_name[0]);
						getIntent().putExtra(SCALP_TYPE, scalp_type);
						
						long time = System.currentTimeMillis();
						Date date = new Date(time);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						String strDate = sdf.format(date);
						
						getIntent().putExtra(MEASURE_DATE, strDate);
					}
					else if(db.open(Main_Activity.mDBFilePath) == true)
					{
						ScalpTypeData data = new ScalpTypeData();
						data.mId = mDBId;
						data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
						data.mScalpType = scalp_type;
						
						// If no row exists yet, the insert's return value becomes mDBId. Otherwise
						// the existing row is updated in place.
						if(data.mId < 0)
							mDBId = (int) db.insertScalpTypeResult(data);
						else
							db.updateScalpTypeResult(data);
						
						// Only a valid id produces a file name. With mDBId 12 the name is path +
						// "12_" + hair_name[0] + ".jpg", and the id is returned in the extras.
						if(mDBId >= 0)
						{
							strImageFile = String.format("%s%d_%s.jpg", path, mDBId, MeasureInfo.hair_name[0]);
							getIntent().putExtra(SCALP_TYPE_ID, mDBId);
						}
						
						// Updates the customer's last visit with the date held in data, after the
						// insert or update.
						CustomerInfo customer = new CustomerInfo(null);
						customer.mId = data.mUserId;
						customer.mLastVisitedTime = data.mDate;
						db.updateCustomer(customer);
						
						db.close();
					}
					
					if(strImageFile != null && !strImageFile.isEmpty())
					{
						InputStream is = null;
						
						// In demo mode the bundled sample image is the stream passed in; when
						// connected, is stays null.
						if(MSSConnect.CONNECT == false)
						{
							AssetManager am = getResources().getAssets();
							try {
								is = am.open("hair_sample/hair.jpg");
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
						
						Measure_Activity.saveSkinImage(strImageFile, is);
						
						// The caller receives code 5 and the intent extras only when an image file
						// name was built.
						setResult(5, getIntent());
					}
					
					// When connected this only sends a page request; the screen closes when the
					// device answers with a page packet.
					changePage(packetCommand.PAGE_CUSTOMER);
				}
			});
	        
	        btnNext.setEnabled(false);
	        
	        // The screen starts live, matching the click toggle's first tap, which sends freeze.
	        MSS_Service.mLive = true;
	        live = true;
	        
			// Demo mode shows the sample asset and the demo banner; connected mode prepares the
			// service binding used in onResume.
			if ( MSSConnect.CONNECT == false )
			{
				try {
					InputStream is = am.open("hair_sample/hair.jpg");
					skin_img[0].setImageFile(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	            findViewById(R.id.demo_view).setVisibility(View.VISIBLE);
	        }
	        else
	        {
		        mMSSConnection = new MSSServiceConnection();
		        findViewById(R.id.demo_view).setVisibility(View.GONE);
	        }
		}
    }
	
	/**
	 * Returns true for the main and customer pages, which it handles, and false for any other page
	 * number, where it does nothing.
	 */
	private boolean pageChanged(byte pageNo)
	{
		boolean bfinish = true;
    	switch ( pageNo ) 
		{
		case packetCommand.PAGE_MAIN :
		{
			Intent intent = new Intent(this, Main_Activity.class);  
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 		
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 		
	        startActivity(intent);
		}
			break;
			
		case packetCommand.PAGE_CUSTOMER :
			finish();
			break;
			
		default :
			bfinish = false;
			break;
		}
		
		return bfinish;
	}
	
	/**
	 * When connected, the page change is a request to the device, and the device's reply reaches
	 * pageChanged through the handler. Otherwise the change happens here at once.
	 */
	private void changePage(byte page)
	{
		if(MSSConnect.CONNECT == true
			&& mMSSService != null)
		{
        	try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, page, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace(); 
			}
		}
		else
		{
			pageChanged(page);
		}
	}
	
	/**
	 * Follows the same pattern as changePage: a device request when connected, a local
	 * cameraChanged call in demo mode.
	 */
	private void setCamera(byte camera_mode)
	{
        if(MSSConnect.CONNECT == true
    		&& mMSSService != null)
        {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_CAMERA, camera_mode, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        else
        	cameraChanged(camera_mode);
	}
	
	/**
	 * Camera mode values other than live and freeze are ignored.
	 */
	private void cameraChanged(byte camera_mode)
	{
		switch ( camera_mode ) 
		{
		case packetCommand.CAMERA_LIVE :
			MSS_Service.mLive = true;
			live = true;
			if(MSSConnect.CONNECT == false && mTestImageIS != null) 
				skin_img[mViewIndex].setImageFile(mTestImageIS);
        	skin_img[0].postInvalidate();
        	break;
        	
		case packetCommand.CAMERA_FREEZE :
			MSS_Service.mLive = false;
			live = false;
			skin_img[0].postInvalidate();
			break;

		default :
			break;
		}
	}
	
	/**
	 * Unlike the other senders, this has no local fallback and does nothing when not connected.
	 */
	private void setLEDMode(byte led_mode)
    {
        if ( MSSConnect.CONNECT == true
        	 && mMSSService != null ) 
        {
            try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_LEDMODE, led_mode, null, (byte)0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    }
	
	/**
	 * Refreshes the connection indicator on each resume and binds again, because onPause unbinds.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if ( mConnectState != null )
		{
			if ( MSSConnect.CONNECT == false )
	        {
	            mConnectState.setBackgroundResource(R.drawable.disconnect);
	        }
	        else
	        {
	        	 mConnectState.setBackgroundResource(R.drawable.connect);
	        }
		}
        
        if ( mMSSConnection != null )
            bindService(new Intent(this, MSS_Service.class), mMSSConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * Detaches the handler before unbinding, so service events stop reaching a paused screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if ( mMSSConnection != null )
		{
			if ( mMSSService != null )
				mMSSService.setHandler(null);
	        unbindService(mMSSConnection);
		}
	}
	
	/**
	 * Releases both skin views, stops live mode globally, and recycles every gallery bitmap. The
	 * copies given to skin_img[1] are separate objects.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
		if(skin_img != null)
		{
			if(skin_img[0] != null)
				skin_img[0].release();
			
			if(skin_img[1] != null)
				skin_img[1].release();
		}
		
        MSS_Service.mLive = false;
        super.onDestroy();
        
        if(mScalpTypeAdapter != null)
        {
        	int cnt = mScalpTypeAdapter.getCount();
        	for(int i = 0; i < cnt; i++)
        		mScalpTypeAdapter.getItem(i).mImg.recycle();
        }
    }
    
    /**
     * Back follows the same route as the Back button, so when connected the device decides when
     * the screen closes.
     */
    @Override
    public void onBackPressed() {
    	changePage(packetCommand.PAGE_CUSTOMER);
    }
	
}
