/*
 * Builds a selectable image-plus-label row from the radio_button layout and reads its text, color,
 * size and image by hand from android-namespace XML attributes. Init must run first in each
 * constructor, because every later step writes into the btn and tv views it looks up. Selection is
 * kept on the image view alone, so isSelected, setSelected and toggleSelect all read or flip btn
 * rather than this layout.
 */
package com.calvilix;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyRadioButton extends LinearLayout {

    ImageView btn;
    TextView tv;
    
    public void Init()
    {
    	String infService = Context.LAYOUT_INFLATER_SERVICE;
    	LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
    	// Passing this with true attaches the inflated views as children of the layout, so the
    	// findViewById calls below can reach them.
    	li.inflate(R.layout.radio_button, this, true);
        btn = (ImageView) findViewById(R.id.btn);
        tv = (TextView) findViewById(R.id.text);
    }

    public MyRadioButton(Context context) {
        super(context);
        Init();
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();

        final String NAMESPACE = "http://schemas.android.com/apk/res/android";

        String str;
        // 글자
        str = attrs.getAttributeValue(NAMESPACE, "text");
        // A resource reference arrives as '@' plus the decimal id, e.g. "@123" becomes id 123 for
        // getString. A literal string is used as it is, and a missing attribute sets the label to
        // null.
        if (str!=null) {
	        if (str.startsWith("@")) {
	        	int id = Integer.parseInt(str.substring(1));
	        	str = getResources().getString(id);
	        }
        }
        tv.setText(str);
        
        // 글자색상
        str = attrs.getAttributeValue(NAMESPACE, "textColor");
        if (str!=null) {
	        // Only literal '#' colors are applied; a color given as an '@' resource reference is
	        // ignored and the default color stays.
	        if (str.charAt(0)=='#') {
	        	tv.setTextColor(Color.parseColor(str));
	        }
        }

        // 글자크기
        str = attrs.getAttributeValue(NAMESPACE, "textSize");
        if (str!=null) {
        	int len = str.length();
	        // A dimension resource arrives as '@' followed by the decimal id and is applied in
	        // pixels. Otherwise a two-character unit suffix is stripped, e.g. "14.0sp" gives
	        // 14.0, which setTextSize reads as sp.
	        if (str.charAt(0)=='@') {
	        	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(Integer.parseInt(str.substring(1))));
	        } else {
	        	float font_size = Float.parseFloat(str.substring(0,  len-2));
	        	tv.setTextSize(font_size);
	        }
        }
        
        // 이미지
        str = attrs.getAttributeValue(NAMESPACE, "src");
        if (str!=null) {
	        // Only an '@' resource reference sets the image; any other src value leaves the
	        // layout's own image in place.
	        if (str.charAt(0)=='@') {
	        	int id = Integer.parseInt(str.substring(1));
	        	btn.setImageResource(id);
	        }
        }

    }

    @Override
    public void setSelected(boolean sel) {
    	btn.setSelected(sel);
    }

    public void toggleSelect() {
    	btn.setSelected(!btn.isSelected());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btn.setEnabled(enabled);
    }

    public void setText(String text) {
    	tv.setText(text);
    }
    
    @Override
    public boolean isSelected() { return btn.isSelected();	}
}
