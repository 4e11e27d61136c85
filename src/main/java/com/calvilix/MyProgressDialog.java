/*
 * Builds a non-cancelable dialog whose only content is an indeterminate spinner, styled by
 * R.style.NewDialog. createPrgsDlg either shows it at once or returns it hidden for a later
 * show().
 */
package com.calvilix;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog {
    
	public static MyProgressDialog createPrgsDlg(Context context, boolean show) {
		MyProgressDialog dlg = new MyProgressDialog(context);
	    dlg.setCancelable(false);
	    dlg.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    if (show==true) {
	    	dlg.show();
	    }
	    return dlg;
	}
	 
	public MyProgressDialog(Context context) {
		super(context, R.style.NewDialog);
	}
}
