/*
 * Lists customers from the local database and lets the user search them by name or mail, add, edit
 * or delete one, view stored data, or go on to part selection. The chosen row is published by
 * getSelCustomer into static fields of CustomerInfo, so every action that opens another screen
 * calls it first. The database is opened in onCreate and onResume and closed in onPause. When
 * MSSConnect.CONNECT is set, the activity binds to MSS_Service, whose handler delivers page
 * packets and socket errors. Back and Home go through changePage, which asks the service for the
 * page change or, without a bound service, finishes locally.
 */
package com.calvilix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectCustomer_Activity extends Activity {
	/**
	 * Result codes are based on RESULT_FIRST_USER so they never equal RESULT_OK or
	 * RESULT_CANCELED; in onActivityResult, NO_DATA shows a warning and REFRESH reloads the list,
	 * and REFRESH is also the request code for a new customer.
	 */
	static final public int NO_DATA = RESULT_FIRST_USER;
	static final public int REFRESH = RESULT_FIRST_USER+1;
	/**
	 * Intent extra keys: the data button sends VIEW_DATA_MODE as true to SelectPart_Activity, and
	 * Next sends the latest skin result as PREV_DATA with its formatted date as PREV_DATE.
	 */
	static final public String VIEW_DATA_MODE = "ViewDataMode"; 
	static final public String PREV_DATA = "PrevData"; 
	static final public String PREV_DATE = "PrevDataDate";

	/**
	 * Database helper, reopened on every resume and closed on every pause.
	 */
	private TCS_DB mTCSDB = new TCS_DB();
	boolean mRefresh = false;
	
	ListView mCustomerList;
	CustomerAdapter mCustomerAdapter;
	MyRadioButton mBtnMail;
	MyRadioButton mBtnName;
	ImageButton mBtnNext;
	Button mBtnEdit;
	Button mBtnDelete;
	Button mBtnData;
	EditText mMail;
	EditText mName;
	/**
	 * Current year, read once in onCreate, used for the age bracket in getSelCustomer.
	 */
	int mCurYear;
	String mSelCustomerName;
	
	/**
	 * Created only in connected mode; mMSSService stays null until onServiceConnected and again
	 * after a disconnect.
	 */
	MSSServiceConnection mMSSConnection;
	MSS_Service mMSSService;
	
	/**
	 * Only PAGE_MAIN is handled, by finishing the activity; any other type returns false so the
	 * handler sends no ack for it.
	 */
	private boolean pageChanged(byte type) {
		boolean ret = true;
		switch (type) {
		case packetCommand.PAGE_MAIN: finish(); break;
		default: ret = false;
		}
		return ret;
	}
	
	/**
	 * Receives packets only while registered with the service through setHandler, which happens in
	 * onServiceConnected and is undone in onPause.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case packetCommand.CATEGORY_PAGE : {
				byte[] packet = (byte[]) msg.obj;
				if (packet != null) {
					byte request = packetProc.parsingStatus(packet);
					byte type= packetProc.parsingType(packet);
					
					// Short-circuit order means pageChanged, and so finish, runs only while a
					// service is bound; the ack is sent only for get or set requests that were
					// handled.
					if (mMSSService != null && pageChanged(type)) {
						if ((request == packetCommand.STATUS_GET_REQ) || (request == packetCommand.STATUS_SET_REQ))
							mMSSService.sendAckPacket(packet);
					}
				}
				break;
			}
			// A dropped socket only informs the user with a dialog; the screen stays open.
			case packetCommand.SOCKET_ERROR : {
				String message = "Disconnect";
				if (message != null) {
					MyAlertDialog ad = new MyAlertDialog(SelectCustomer_Activity.this);
					Resources res = getResources();
					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(message);
					ad.setPositiveButton(res.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					ad.show();
				}
				break;
			}
			default:
				break;
			}
		}
	}; 
	
	/**
	 * In connected mode with a bound service this just sends a set request and does not finish
	 * here; leaving then depends on a page packet reaching the handler. If not connected, or not
	 * yet bound, the page change is applied locally at once.
	 */
	private void changePage(byte type)
	{
		if (MSSConnect.CONNECT && mMSSService != null) {
			try {
				mMSSService.sendReqSetPacket(packetCommand.CATEGORY_PAGE, type, null, (byte) 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else
			pageChanged(type);
	}
	
	/**
	 * Replaces the adapter contents with one CustomerInfo per cursor row, clears any checked row,
	 * closes the cursor and returns its row count; callers treat a count of zero or less as an
	 * empty list.
	 */
	public int setCustomerInfo(Cursor cur) {
		mCustomerAdapter.clear();
		mCustomerList.clearChoices();

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					CustomerInfo cst = new CustomerInfo(cur);
					mCustomerAdapter.add(cst);
				} while (cur.moveToNext());
			}
		}
		cur.close();
		return cur.getCount();
	}
	
	/**
	 * Returns the checked customer or null, and on success copies its id, age bracket, name, sex
	 * and mail into CustomerInfo's static fields for the screens launched next.
	 */
	CustomerInfo getSelCustomer() {
		CustomerInfo customer;
		int sel = mCustomerList.getCheckedItemPosition();
		if (sel < 0)
			customer = null;
		else {
			customer = mCustomerAdapter.getItem(sel);
			CustomerInfo.SEL_CUSTOMER_ID = customer.mId;
			// The birthday must begin with a four-digit year, or parseInt throws.
			int year = Integer.parseInt(customer.mBirthday.substring(0, 4));
			// Age bracket is decades minus one, clamped to 0..5: an age difference of 39 gives
			// 39/10 - 1 = 2, 9 gives -1 which becomes 0, and 70 gives 6 which becomes 5.
			CustomerInfo.SEL_CUSTOMER_AGE = (mCurYear - year) / 10 - 1;
			if (CustomerInfo.SEL_CUSTOMER_AGE < 0)
				CustomerInfo.SEL_CUSTOMER_AGE = 0;
			else if (CustomerInfo.SEL_CUSTOMER_AGE > 5)
				CustomerInfo.SEL_CUSTOMER_AGE = 5;
			CustomerInfo.SEL_CUSTOMER_INFO = customer.mName;
			// Only the exact string "F" counts as female.
			CustomerInfo.SEL_CUSTOMER_FEMALE = customer.mSex.equals("F") ? true : false;
			CustomerInfo.SEL_CUSTOMER_MAIL = customer.mEmail;
		}
		return customer;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it takes effect for this window.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        
		// With no measurement items configured, it sends the user back to Main_Activity (reusing
		// the existing instance above it) and builds no views or listeners here.
		if (MeasureInfo.measure_count == 0) {
			Intent intent = new Intent(this, Main_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else {
			setContentView(R.layout.select_customer);
			// -1 marks that no customer is selected yet.
			CustomerInfo.SEL_CUSTOMER_ID = -1;
	        mTCSDB.open(Main_Activity.mDBFilePath);
	        
	    	mCurYear = Calendar.getInstance().get(Calendar.YEAR);
	        
	        mCustomerList = (ListView) findViewById(R.id.listCustomer);
			ArrayList<CustomerInfo> customers = new ArrayList<CustomerInfo>();
			mCustomerAdapter = new CustomerAdapter(this, R.layout.customer_item, customers);
			mCustomerList.setAdapter(mCustomerAdapter);
			mMail = (EditText)findViewById(R.id.editMail);
			mName = (EditText)findViewById(R.id.editName);
			// Runs after the adapter is attached so the loaded rows show right away.
			setCustomerInfo(mTCSDB.getAllCustomers());
	
	        // Single choice mode is what makes getCheckedItemPosition return the tapped row.
	        mCustomerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
			mCustomerList.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mCustomerList.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 목록 항목을 선택하면, 버튼들을 활성화한다.
			        if (position >= 0) {
						EditText text = null;
						if (mName.isEnabled())	text = mName;
						else if (mMail.isEnabled())	text = mMail;
						if (text != null) {
							InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
							inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
						}
						mBtnEdit.setEnabled(true);
						mBtnDelete.setEnabled(true);
						mBtnData.setEnabled(true);
						mBtnNext.setEnabled(true);
			        }
				}
		    });
			mBtnMail = (MyRadioButton)findViewById(R.id.radioMail);
			// The two radio buttons keep exactly one search field enabled; the search button reads
			// whichever one is enabled.
			mBtnMail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName.setEnabled(false);
					mMail.setEnabled(true);
					mMail.requestFocus();
					mBtnMail.setSelected(true);
					mBtnName.setSelected(false);
				}
			});
			mBtnName = (MyRadioButton)findViewById(R.id.radioName);
			mBtnName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName.setEnabled(true);
					mMail.setEnabled(false);
					mName.requestFocus();
					mBtnName.setSelected(true);
					mBtnMail.setSelected(false);
				}
			});
			// Name search is marked as the starting mode.
			mBtnName.setSelected(true);
			
			Button btnSearch = (Button)findViewById(R.id.buttonSearch);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EditText text = null;
					if (mName.isEnabled()) {
						String strName = mName.getText().toString();
						// The search result replaces the whole list, so any earlier choice no
						// longer matches a row.
						setCustomerInfo(mTCSDB.searchCustomerByName(strName));
						text = mName;
					} else if (mMail.isEnabled()) {
						String strMail = mMail.getText().toString();
						setCustomerInfo(mTCSDB.searchCustomerByMail(strMail));
						text = mMail;
					}
					if (text != null) {	// 키패드가 창에 가려있을 경우 이를 닫기 위함.
						InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
						inputManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
					}
					
					// 고객 검색 결과는 항상 0명을 가질 수 있기 때문에, 이전에 선택한 고객 항목을 해제시킨다.
					// 또한, 이전에 비활성화로 설정된 버튼들도 비활성화시켜준다.
					mCustomerList.clearChoices();
					CustomerInfo.SEL_CUSTOMER_ID = -1;
					mBtnNext.setEnabled(false);
					mBtnEdit.setEnabled(false);
					mBtnDelete.setEnabled(false);
					mBtnData.setEnabled(false);
				}
			});
			Button btnNew = (Button)findViewById(R.id.buttonNew);
			btnNew.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The published id is cleared so the entry screen does not see an earlier
					// customer; REFRESH as request code pairs with the reload in onActivityResult.
					CustomerInfo.SEL_CUSTOMER_ID = -1;
					Intent intent = new Intent(SelectCustomer_Activity.this, CustomerInfo_Activity.class);
					startActivityForResult(intent,REFRESH);	// 고객 정보를 입력/확인하는 화면으로 이동.
				}
			});
			mBtnEdit = (Button)findViewById(R.id.buttonEdit);
			mBtnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// getSelCustomer must run first so the entry screen finds this customer in
					// CustomerInfo's static fields.
					if (getSelCustomer() != null) {
						Intent intent = new Intent(SelectCustomer_Activity.this, CustomerInfo_Activity.class);
						startActivityForResult(intent, 0);	// 고객 정보를 입력/확인하는 화면으로 이동.
					}
				}
			});
			mBtnEdit.setEnabled(false);
			
			mBtnDelete = (Button)findViewById(R.id.buttonDelete);
			mBtnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Deletion is confirmed with the customer's name formatted into delete_msg. On
					// yes it deletes by the id that getSelCustomer just published and reloads all
					// customers; the buttons are disabled only if no rows remain.
					final CustomerInfo customer = getSelCustomer();
					if (customer != null) {
						String msg = String.format(getResources().getString(R.string.delete_msg),
								customer.mName);
						Resources res = getResources();
						MyAlertDialog dlg = new MyAlertDialog(SelectCustomer_Activity.this);
						dlg.setTitle(res.getString(R.string.confirm));
						dlg.setMessage(msg);
					    dlg.setPositiveButton(res.getString(R.string.yes),
							        new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	mTCSDB.deleteCustomer(CustomerInfo.SEL_CUSTOMER_ID);
					            	if (setCustomerInfo(mTCSDB.getAllCustomers()) <= 0) {
					        			mBtnEdit.setEnabled(false);
					        			mBtnDelete.setEnabled(false);
					        			mBtnData.setEnabled(false);
					        			mBtnNext.setEnabled(false);
					            	}
					            	dialog.cancel();
					            }
						    });
					    dlg.setNegativeButton(res.getString(R.string.no),
							        new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					                dialog.cancel();
					            }
					        });
					    dlg.show();
					}
				}
			});
			mBtnDelete.setEnabled(false);
			
			mBtnData = (Button)findViewById(R.id.buttonViewData);
			mBtnData.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (getSelCustomer() != null) {
						Intent intent = new Intent(SelectCustomer_Activity.this, SelectPart_Activity.class);
						// Opens part selection in data viewing mode instead of the measuring flow.
						intent.putExtra(VIEW_DATA_MODE, true);
						startActivityForResult(intent, 0);
					}
				}
			});
			mBtnData.setEnabled(false);
			
			ImageButton btnBack = (ImageButton)findViewById(R.id.buttonBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back goes straight to the main page, with no confirmation.
					changePage(packetCommand.PAGE_MAIN);
				}
			});
			ImageButton btnHome = (ImageButton)findViewById(R.id.buttonHome);
			btnHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Home asks for confirmation before requesting the main page.
					Resources res = getResources();
					MyAlertDialog ad = new MyAlertDialog(SelectCustomer_Activity.this);
					ad.setTitle(res.getString(R.string.confirm));
					ad.setMessage(res.getString(R.string.home_msg));
					ad.setPositiveButton(res.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									changePage(packetCommand.PAGE_MAIN);
								}
							});
					ad.setNegativeButton(res.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					ad.show();
				}
			});
			mBtnNext = (ImageButton)findViewById(R.id.buttonNext);
			mBtnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getSelCustomer() != null) {
						Intent intent = new Intent(SelectCustomer_Activity.this, SelectPart_Activity.class);
			            
						// The last row of this customer's skin results supplies the previous data,
						// one value per measurement item. With no rows, the intent carries no
						// PREV_DATE or PREV_DATA extras.
						Cursor cur = mTCSDB.searchSkinResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
						if (cur != null) {
							if (cur.moveToLast()) {
								SkinResultData data = new SkinResultData(cur);
								String strMeasureDate = TCS_DB.formDate(data.mMeasureDate);
								int[] value = new int[MeasureInfo.measure_count];
								for (int i = 0; i < value.length; i++)
									value[i] = data.getValue(i);
								intent.putExtra(PREV_DATE, strMeasureDate);
								intent.putExtra(PREV_DATA, value);
							}
							cur.close();
						}
						startActivity(intent);	// 기존 고객이 선택되었으면 부위 선택 화면으로 이동.
					}
				}
			});
			mBtnNext.setEnabled(false);
	        
	        // Only in connected mode is there a connection for onResume to bind.
	        if (MSSConnect.CONNECT)
	        	mMSSConnection = new MSSServiceConnection();
		}
    }
	
	// Activity가 일시정지될 때에 DB와 서비스 연결을 해제한다.
    @Override
    public void onPause() {
    	// Detaching the handler before unbinding keeps service packets from reaching the paused
    	// screen.
    	super.onPause();
		
    	if (mTCSDB != null)
    		mTCSDB.close();
    	if (mMSSConnection != null) {
    		if (mMSSService != null)
    			mMSSService.setHandler(null);
    		unbindService(mMSSConnection);
    	}
    }
    
    // Activity가 실행될 때에 DB와 서비스 연결을 설정한다.
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Binding with BIND_AUTO_CREATE starts the service if needed; the handler is attached
    	// later, in onServiceConnected.
    	if (mTCSDB != null)
    		mTCSDB.open(Main_Activity.mDBFilePath);
    	if (mMSSConnection != null)
    		bindService(new Intent(this, MSS_Service.class), mMSSConnection,
    				Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Child screens report NO_DATA when the chosen customer or point has no stored
    	// measurements.
    	if (resultCode == NO_DATA) {
    		// 선택한 고객/측정점에 측정자료가 없는 것이면,
    		Resources res = getResources();
			MyAlertDialog dlg = new MyAlertDialog(this);
			dlg.setTitle(res.getString(R.string.warning));
			dlg.setMessage(res.getString(R.string.no_data));
		    dlg.setPositiveButton(res.getString(R.string.ok),
				        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.cancel();
		            }
		        });
		    dlg.show();
	    } else if (resultCode == REFRESH) {
	    	// 부위 또는 고객정보가 변경됨.
	    	mTCSDB.open(Main_Activity.mDBFilePath); 
			setCustomerInfo(mTCSDB.getAllCustomers());
	    }
    }
    
    // Activity Restart
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only logs; all state is rebuilt in onCreate.
		Log.d("test","onRestoreInstanceState");
	}
   
	class MSSServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to MSS_Service's local binder to reach the service object
			// directly.
			mMSSService = ((MSS_Service.MSS_ServiceBinder)service).getService();
			if (mMSSService != null)
				mMSSService.setHandler(handler);
		}

		public void onServiceDisconnected(ComponentName name) {
			mMSSService = null;
		}
	}

	/**
	 * Draws each customer row with name, mail and last visit date.
	 */
	private class CustomerAdapter extends ArrayAdapter<CustomerInfo> {
		private ArrayList<CustomerInfo> items;
        public CustomerAdapter(Context context, int textViewResourceId, ArrayList<CustomerInfo> items) {
			super(context, textViewResourceId, items);
			// Same list given to the superclass, so items.get reads what the adapter's add and
			// clear change.
			this.items = items;
        }
        
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list supplies one and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.customer_item, null);
			}
			CustomerInfo cst = items.get(position);
			if (cst != null) {
				TextView tv1 = (TextView)v.findViewById(R.id.item1);
				TextView tv2 = (TextView)v.findViewById(R.id.item2);
				TextView tv3 = (TextView)v.findViewById(R.id.item3);
				if (tv1 != null)	tv1.setText(cst.mName);
				if (tv2 != null)	tv2.setText(cst.mEmail);
				if (tv3 != null) {
					String strDate = TCS_DB.formDate(cst.mLastVisitedTime);
					// The first 10 characters of the formatted time form the date part.
					strDate = strDate.substring(0, 10).toString();	// 마지막 방문 시간에서 날짜만 취함.
					tv3.setText(strDate);
				}
			}
    		return v;
		}
	}
}
