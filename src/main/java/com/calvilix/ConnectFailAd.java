package com.calvilix;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert shown when the device can't be reached; the caller sets title and message, and every
 * show() opens it again.
 */
public class ConnectFailAd extends MyAlertDialog {
    public ConnectFailAd(Context context) {
        super(context);
        setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }
}
