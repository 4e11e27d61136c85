package com.calvilix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * The preview gallery of Preview_Dialog. A page is as wide as the gallery divided by
 * (2 * pages - 1), so whichever page is centred, every page is laid out as a child and
 * getChildAt(i) is page i. The width is the one measured for the gallery: the selected page
 * gets its params in the gallery's first measure, before it has a width of its own.
 */
public class MyGallery extends Gallery {
	int measured_width;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measured_width = MeasureSpec.getSize(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		int pages = Math.max(1, getCount());
		int width = (measured_width - getPaddingLeft() - getPaddingRight()) / (2 * pages - 1);
		return new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
