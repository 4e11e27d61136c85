/*
 * Shows a dialog, which the user cannot dismiss by cancelling, for entering an email address,
 * prefilled with CustomerInfo.SEL_CUSTOMER_MAIL. onCreate wires the caller's two listeners to the
 * send and cancel buttons and keeps the soft keyboard hidden. Afterwards getEmail reads the field
 * and returns the text only if it passes a simple shape check, otherwise null. getEmail looks the
 * field up in the content view, so it depends on onCreate having run.
 */
package com.calvilix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class InputEmail_Dialog extends Dialog {
	View.OnClickListener click_listener_1 = null;
	View.OnClickListener click_listener_2 = null;
	String title;
	public InputEmail_Dialog(Context context) {
		super(context);
		title=context.getResources().getString(R.string.preview);
		setCancelable(false);
	}

	public InputEmail_Dialog(Context context, View.OnClickListener button_1_listener, View.OnClickListener button_2_listener) {
		super(context);
		click_listener_1 = button_1_listener;
		click_listener_2 = button_2_listener;
		title=context.getResources().getString(R.string.preview);
		setCancelable(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_mail);
		
		// With the one-argument constructor both listeners stay null, so neither button gets a
		// handler.
		if (click_listener_1 != null) {
			Button button = (Button)findViewById(R.id.btnSend);
			button.setOnClickListener(click_listener_1);
		}
		if (click_listener_2 != null) {
			Button button = (Button)findViewById(R.id.btnCancel);
			button.setOnClickListener(click_listener_2);
		}
		((EditText)findViewById(R.id.editMail)).setText(CustomerInfo.SEL_CUSTOMER_MAIL);
		
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public String getEmail(){
		String strEmail =((EditText)findViewById(R.id.editMail)).getText().toString();
		if(!isValidEmail(strEmail)) return null;
		return strEmail;
	}
	boolean isValidEmail(String strEmail){
		boolean ret=false;
		int posAt;
		posAt=strEmail.indexOf('@');
		if(posAt<=0) return ret;
		if(strEmail.indexOf('@', posAt+1)>=0) return ret;
		int posDot=strEmail.indexOf('.', posAt+1);
		if(posAt+1 < posDot && posDot < strEmail.length()-1)ret=true;
		return ret;
	}
}
