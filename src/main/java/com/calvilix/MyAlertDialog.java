/*
 * Alert dialog builder that restyles the dialog's buttons once it is shown. The buttons exist only
 * after super.show() builds the dialog, so each one present then gets the custom background and a
 * zero width with weight 0.4; with equal weights the present buttons share the width equally, each
 * with 10-pixel margins.
 */
package com.calvilix;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class MyAlertDialog extends AlertDialog.Builder {
    public MyAlertDialog(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dlg = super.show();
        int[] dlg_btn = new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

        lpView.setMargins(10, 10, 10, 10);
        lpView.weight = 0.4f;

        for(int id : dlg_btn) {
            Button btn = (Button)dlg.findViewById(id);

            if(btn != null){
                btn.setBackgroundResource(R.drawable.btn_system_selector);
                btn.setLayoutParams(lpView);
            }
        }

        return dlg;
    }
}
