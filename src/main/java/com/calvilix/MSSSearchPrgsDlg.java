/*
 * Spinner progress dialog shown during a device search and closable with back. setCancelMessage
 * makes a cancel send CONNECT_CANCEL to the given handler.
 */
package com.calvilix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

class MSSSearchPrgsDlg extends ProgressDialog {
	static final int CONNECT_CANCEL = 100;

	public MSSSearchPrgsDlg(Context context) {
		super(context);

		setProgressStyle(STYLE_SPINNER);
		setCancelable(true);
		setMessage(context.getResources().getString(R.string.search_msg));
	}

	public void setCancelMessage(Handler _handler) {
		Message msg = Message.obtain(_handler);
		msg.what = CONNECT_CANCEL;
		setCancelMessage(msg);
	}
}
