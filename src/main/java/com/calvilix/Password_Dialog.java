/*
 * Shows an untitled password form that cannot be cancelled, and leaves the checking to the caller.
 * onCreate wires the OK and Cancel listeners passed in, getPassword reads the entry field, and
 * showWrongPassword pops up a warning alert. The warning builder is made in onCreate, so
 * showWrongPassword works only after the dialog has been created.
 */
package com.calvilix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

//---------------------------------------------------------------------------------------------
// Password 입력 다이얼로그
public class Password_Dialog extends Dialog {

	/**
	 * Either listener may be null, and then that button gets no click handler from this class.
	 */
	View.OnClickListener ok_listener=null, cancel_listener=null;
	String title;
	AlertDialog.Builder wrong_dlg;
	
	public Password_Dialog(Context context) {
		super(context);
		title = context.getResources().getString(R.string.title_password);
		setCancelable(false);
	}
	
	public Password_Dialog(Context context, View.OnClickListener ok_listener, View.OnClickListener cancel_listener) {
		super(context);
		this.ok_listener = ok_listener;
		this.cancel_listener = cancel_listener;
		title = context.getResources().getString(R.string.title_password);
		setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView; the framework throws if a feature
		// is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.password);
		
		if(ok_listener!=null) {
			Button btn = (Button) findViewById(R.id.btnOK);
			btn.setOnClickListener(ok_listener);
		}
		if(cancel_listener!=null) {
			Button btn = (Button) findViewById(R.id.btnCancel);
			btn.setOnClickListener(cancel_listener);

		}
		wrong_dlg = new MyAlertDialog(getContext());
		Resources res = getContext().getResources();
		wrong_dlg.setTitle(res.getString(R.string.warning));
		wrong_dlg.setMessage(res.getString(R.string.wrong_passowrd));
		wrong_dlg.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg_interface, int which) {
				// Cancelling closes only the warning, so the password dialog stays open for
				// another try.
				dlg_interface.cancel();
			}
		});
		// Keeps the soft keyboard hidden when the dialog first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public String getPassword() { return ((EditText) findViewById(R.id.password)).getText().toString(); }
	
	public void showWrongPassword() {
		wrong_dlg.show();
	}
}
