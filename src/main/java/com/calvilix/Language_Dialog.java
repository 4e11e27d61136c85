/*
 * Shows a language picker, which the user cannot dismiss by cancelling, listing the entries of the
 * language string-array resource in a single-choice list. The title comes from a resource and is
 * set in onCreate, where the caller's listeners are also attached to the OK and Cancel buttons.
 * Inside a listener the caller reads the choice with getLanguageIndex. That method reads the list
 * that onCreate builds, so it depends on onCreate having run first.
 */
package com.calvilix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class Language_Dialog extends Dialog {
	View.OnClickListener click_listener_1 = null;
	View.OnClickListener click_listener_2 = null;
	ListView language_lst;
	TextView prevView = null;
	String title;
	int sel = 0;

	public Language_Dialog(Context context) {
		super(context);
		title = context.getResources().getString(R.string.title_sel_language);
		setCancelable(false);
	}

	public Language_Dialog(Context context, View.OnClickListener button_1_listener, View.OnClickListener button_2_listener) {
		super(context);
		click_listener_1 = button_1_listener;
		click_listener_2 = button_2_listener;
		title = context.getResources().getString(R.string.title_sel_language);
		setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts this window feature request before setContentView, so the order of
		// these two calls matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.language);
		language_lst = (ListView)findViewById(R.id.list);

		ArrayAdapter<CharSequence> lan = ArrayAdapter.createFromResource(
						getContext(), R.array.language, R.layout.language_item);
		
		language_lst.setAdapter(lan);
		// Single-choice mode is what makes the list record the tapped row for
		// getCheckedItemPosition.
		language_lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		language_lst.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		
		if (click_listener_1 != null) {
			Button button = (Button)findViewById(R.id.btnOK);
			button.setOnClickListener(click_listener_1);
		}
		if (click_listener_2 != null) {
			Button button = (Button)findViewById(R.id.btnCancel);
			button.setOnClickListener(click_listener_2);
		}
		
		((TextView)findViewById(R.id.title)).setText(title);
	}

	/**
	 * The index matches the order of the language array; until the user checks a row, ListView
	 * reports INVALID_POSITION (-1).
	 */
	public int getLanguageIndex(){
		return language_lst.getCheckedItemPosition();
	}
	
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}
}
