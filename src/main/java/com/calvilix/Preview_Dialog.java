/*
 * Shows full-screen previews of image files in a gallery, where tapping a page toggles whether it
 * is included. setImagePath must be called before the dialog is created, because onCreate decodes
 * the files into the previews list that the adapter, the click handlers, getPrintData and
 * onDetachedFromWindow all share. The Mail and Print buttons stay enabled only while at least one
 * page is checked, and the three listeners passed in handle mail, print and cancel. A separate
 * progress dialog is made up front for the caller to show and cancel around long work.
 */
package com.calvilix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//---------------------------------------------------------------------------------------------
public class Preview_Dialog extends Dialog implements View.OnClickListener {

	/**
	 * One page: its decoded bitmap, which may be null, and whether it is checked for output, which
	 * starts as true.
	 */
	private class DocumentData {
		boolean check = true;
		Bitmap bmp;
		DocumentData(Bitmap bmp, boolean check) {
			this.bmp = bmp;
			this.check = check;
		}
	}

	int view_id;
	int list_height;
	
	Button btn_prev, btn_next;
	MyGallery preview_lst;
	PreviewAdapter preview_adapter;
	ArrayList<DocumentData> previews;
	String[] img_path;
	/**
	 * These are wired to btnMail, btnPrint and btnCancel in that order, and a null one leaves its
	 * button unwired.
	 */
	View.OnClickListener click_listener_1=null, click_listener_2=null, click_listener_3=null;
	String title;
	MyProgressDialog mPrgsDlg;

	public Preview_Dialog(Context context) {
		super(context);
		view_id = R.layout.print_item;
		mPrgsDlg = MyProgressDialog.createPrgsDlg(context, false);
		mPrgsDlg.setCancelable(false);
		title = context.getResources().getString(R.string.preview);
		setCancelable(false);
	}

	public Preview_Dialog(Context context, View.OnClickListener click_listener_1, View.OnClickListener click_listener_2, View.OnClickListener click_listener_3) {
		super(context);
		view_id = R.layout.print_item;
		this.click_listener_1 = click_listener_1;
		this.click_listener_2 = click_listener_2;
		this.click_listener_3 = click_listener_3;
		mPrgsDlg = MyProgressDialog.createPrgsDlg(context, false);
		mPrgsDlg.setCancelable(false);
		title = context.getResources().getString(R.string.preview);
		setCancelable(false);
	}

	public void setListViewId(int view_id) { this.view_id = view_id; }
	
	public void setImagePath(String[] img_path) { 
		this.img_path = img_path;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.print);
		// The whole screen, so that a page is readable; a wrapped window measures the gallery empty.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		preview_lst = (MyGallery) findViewById(R.id.list);
		previews = new ArrayList<DocumentData>();
		preview_adapter = new PreviewAdapter(getContext(), android.R.layout.simple_gallery_item, previews);
		preview_lst.setAdapter(preview_adapter);		
		if (img_path!=null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Each file is decoded at half width and half height, e.g. a 2000x3000 image becomes
			// 1000x1500. A file that fails to decode adds a null bitmap, which getView then skips.
			opts.inSampleSize = 2;
			for (int i=0;i<img_path.length;i++) {
				Bitmap bmp = BitmapFactory.decodeFile(img_path[i], opts);
				preview_adapter.add(new DocumentData(bmp, true));
			}
		}
        
		preview_lst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// title is a format string that takes the 1-based page number and the page count, e.g.
			// the second of three pages gives 2 and 3.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((TextView)findViewById(R.id.title)).setText(String.format(title, arg2+1, previews.size()));
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
        
		preview_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
				// Toggles the tapped page, enables or disables its memo field and swaps the check
				// icon. It then rescans all pages: the first checked page enables both output
				// buttons and returns, and only when no page is checked are both buttons disabled.
				DocumentData data = previews.get(arg2);
				data.check = !data.check;
				previews.set(arg2, data);
				ImageView img = (ImageView) arg1.findViewById(R.id.check);
				if (img!=null) {
					if (data.check) {
						((EditText)arg1.findViewById(R.id.memo)).setEnabled(true);
						img.setImageResource(R.drawable.btn_check2); 
					} else {
						((EditText)arg1.findViewById(R.id.memo)).setEnabled(false);
						img.setImageResource(R.drawable.btn_uncheck2);
					}
				}
				int cnt = previews.size();
				for (int i=0; i<cnt; i++)
					if (previews.get(i).check==true) {
						((Button)findViewById(R.id.btnMail)).setEnabled(true);
						((Button)findViewById(R.id.btnPrint)).setEnabled(true);
						return;
					}
				((Button)findViewById(R.id.btnMail)).setEnabled(false);
				((Button)findViewById(R.id.btnPrint)).setEnabled(false);
			}
		});

		if(click_listener_1!=null) {
			Button btn = (Button) findViewById(R.id.btnMail);
			btn.setOnClickListener(click_listener_1);
		}
		if(click_listener_2!=null) {
			Button btn = (Button) findViewById(R.id.btnPrint);
			btn.setOnClickListener(click_listener_2);
		}
		if(click_listener_3!=null) {
			ImageButton btn = (ImageButton) findViewById(R.id.btnCancel);
			btn.setOnClickListener(click_listener_3);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		btn_prev = (Button) findViewById(R.id.btnPrev); 
		btn_prev.setOnClickListener(this);
		btn_next = (Button) findViewById(R.id.btnNext); 
		btn_next.setOnClickListener(this);
		
		// 드래그로 인한 스크롤을 막는다.
		preview_lst.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_MOVE stops drag scrolling, so pages change only through Prev
				// and Next. Taps still work because down and up events pass through.
				if (event.getAction()==MotionEvent.ACTION_MOVE)
					return true;
				return false;
			}
	    });
	}

	private class PreviewAdapter extends ArrayAdapter<DocumentData> {
		private ArrayList<DocumentData> items;
	    public PreviewAdapter(Context context, int textViewResourceId, ArrayList<DocumentData> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Rows are inflated from view_id, which is print_item unless setListViewId changed
	            // it before the gallery built its rows.
	            v = vi.inflate(view_id, null);
	        }
	        EditText memo = (EditText)v.findViewById(R.id.memo);
	        DocumentData data = items.get(position);
	        if (data != null) { 
                ImageView preview = (ImageView) v.findViewById(R.id.preview);
                
                if (preview != null) {
                    Bitmap bmp = data.bmp;
                    if (bmp!=null)
                    	preview.setImageBitmap(bmp);
                }
	        }
	        return v;
	    }
	};
	
	public String[] getPrintData() {
		String[] memos = null;
		// Memos are read from the live child views at the same index as each page. The result has
		// one slot per page and null for an unchecked page, and the whole array is null when the
		// first child has no memo field.
		View vw = preview_lst.getChildAt(0).findViewById(R.id.memo);
		if (vw!=null) {
			int cnt = previews.size();
			memos = new String[cnt];
			for (int i=0; i<cnt; i++) {
				if (previews.get(i).check == true) {
					memos[i] = ((EditText) preview_lst.getChildAt(i).findViewById(R.id.memo)).getText().toString();
					if (memos[i]==null) {
						memos[i] = " ";
					}
				}
				else
					memos[i] = null;
			}
		}
		return memos;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		int cnt = previews.size();
		for (int i=0;i<cnt;i++) {
			DocumentData data = previews.get(i);
			// Frees each decoded page's pixels once the dialog leaves its window; a recycled
			// bitmap can no longer be drawn.
			if (data.bmp!=null)
				data.bmp.recycle();
		}
	}

	public void showPrgsDlg() {
		mPrgsDlg.show();
	}

	public void cancelPrgsDlg() {
		mPrgsDlg.cancel();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		// Prev and Next jump straight to index 0 and 1, and each hides itself while showing the
		// other. Passing false moves the gallery without animation.
		case R.id.btnPrev:
			btn_prev.setVisibility(View.GONE); 
			btn_next.setVisibility(View.VISIBLE); 
			preview_lst.setSelection(0, false);
			break;
		case R.id.btnNext:
			btn_prev.setVisibility(View.VISIBLE); 
			btn_next.setVisibility(View.GONE); 
			preview_lst.setSelection(1, false);
			break;
		}
		
	}

}
