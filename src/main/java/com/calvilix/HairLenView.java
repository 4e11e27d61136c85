/*
 * Draws a bitmap stretched to fill the view, and on top of it one measurement line with its length
 * label and an optional number. The line is stored in bitmap pixel coordinates and scaled to view
 * coordinates only when drawn. When touch is on, down sets both endpoints, move drags the second
 * and updates the length, and up turns touch off and sends COM_EDIT to the handler. The stored
 * unit preference decides how the length label is formatted.
 */
package com.calvilix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HairLenView extends View implements View.OnTouchListener  {
	
	/**
	 * The view's own copy, recycled when replaced, on reset and on detach.
	 */
	Bitmap bmp = null;
	/**
	 * Endpoints are in bitmap pixels; len -1 hides the line.
	 */
	HairData data = new HairData();
	Handler handler = null;
	/**
	 * number -1 hides the number, and it is shown one-based; len_type 1 adds a circle around the
	 * line.
	 */
	int number = -1, len_type = 0;
	System_Activity.HairUnit mUnit;
	
	public HairLenView(Context context) {
		super(context);
		data.len = -1;
		
		getUnit(context);
	}
	
	public HairLenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		data.len = -1;
		
		getUnit(context);
	}
	
	public HairLenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		data.len = -1;
		
		getUnit(context);
	}
	
	private void getUnit(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Main_Activity.PREF_NAME, 0);
		// The stored index picks a HairUnit constant by declaration order; with no stored value it
		// is the first constant.
		int unit_index = pref.getInt("HairUnit", 0);
		mUnit = System_Activity.HairUnit.values()[unit_index];
	}
	
	public void setNumber(int num) {
		number = num;
		postInvalidate();
	}
	
	public void setLenType(int type) {
		len_type = type;
	}
	
	private void drawLen(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setColor(Color.GREEN);
    	paint.setStyle(Paint.Style.STROKE);
    	int line = (int)(1.0f * Resolution.scaledDensity);
    	paint.setStrokeWidth(line);
    	
    	int w = getWidth();
    	int h = getHeight();
    	int img_w = bmp.getWidth();
    	int img_h = bmp.getHeight();
    	
    	// Bitmap-to-view scale. A 400-pixel-wide bitmap in an 800-pixel view gives rw 2, so x 50
    	// is drawn at 100.
    	float rw = ((float)(w)) / (float)(img_w);
    	float rh = ((float)(h)) / (float)(img_h);

    	Point p1 = new Point(data.p1);
    	Point p2 = new Point(data.p2);
    	
    	p1.x = (int)(p1.x * rw);
    	p1.y = (int)(p1.y * rh);
    	p2.x = (int)(p2.x * rw);
    	p2.y = (int)(p2.y * rh);
    	
    	canvas.drawLine((float)p1.x, (float)p1.y, (float)p2.x, (float)p2.y, paint);
    	
    	// The circle has the drawn line as its diameter: it is centred on the midpoint, with
    	// radius half the line's length in view pixels.
    	if ( len_type == 1 ) {
	    	float cx = (float)(p1.x + p2.x) / 2.f;
	    	float cy = (float)(p1.y + p2.y) / 2.f;
	    	float len = (float)Math.sqrt((p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y));
	    	len /= 2.f;
	    	
	    	canvas.drawCircle(cx, cy, len, paint);
    	}
    	
    	// Each endpoint square is 10 density-scaled pixels wide, 5 on each side of the point.
    	int rect_m = (int)(5.0f * Resolution.scaledDensity);
    	
    	paint.setStyle(Paint.Style.FILL);
    	Rect r = new Rect(p1.x - rect_m, p1.y - rect_m, p1.x + rect_m, p1.y + rect_m);
    	canvas.drawRect(r, paint);
    	Rect r1 = new Rect(p2.x - rect_m, p2.y - rect_m, p2.x + rect_m, p2.y + rect_m);
    	canvas.drawRect(r1, paint);
    	
    	paint.setStyle(Paint.Style.STROKE);
    	
    	paint.setColor(Color.rgb(255, 255, 0));
    	float txt_sz = (int)(15.0f * Resolution.scaledDensity);
    	paint.setTextSize(txt_sz);
    	String strLen;
    	
    	// MicroM prints len as stored; any other unit divides by 1000, so 1500 prints as
    	// "1500.000" or "1.500".
    	if(mUnit == System_Activity.HairUnit.MicroM) strLen = String.format("%.3f", data.len);
		else strLen = String.format("%.3f", data.len / 1000);
    	
    	int x = (p1.x + p2.x) / 2;
    	int y = (p1.y + p2.y) / 2;
    	
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setStyle(Paint.Style.FILL);
		canvas.drawText(strLen, (float)x, (float)y, paint);
	}
	
	private void drawNumber(Canvas canvas) {
		Paint paint = new Paint();
		float txt_sz = (int)(35.0f * Resolution.scaledDensity);
    	paint.setTextSize(txt_sz);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(Color.rgb(255, 0, 255));
    	
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	int x = (int)(10.0f * Resolution.scaledDensity);
    	int y = (int)(35.0f * Resolution.scaledDensity);
    	canvas.drawText(String.valueOf(number + 1), (float)x, (float)y, paint);
	}
	
	protected void onDraw(Canvas canvas) {
		Rect rect;
	    final int w = getWidth();
		final int h = getHeight();
		rect = new Rect(0, 0, w, h);
		
		// With no bitmap the view is filled black and no line or number is drawn.
		if ( bmp != null ) {
			Rect r = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bmp, r, rect, p);
			
			if ( data.len >= 0 ) drawLen(canvas);
			if ( number >= 0 ) drawNumber(canvas);
		} else {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
    		paint.setStyle(Paint.Style.FILL);
    		canvas.drawRect(rect, paint);
		}
		
		super.onDraw(canvas);
	}
	
	public void setBitmap(Bitmap bmp) {
		// The previous bitmap is recycled before the new one is taken.
		if ( this.bmp != null ) {
			this.bmp.recycle();
			this.bmp = null;
		}
		this.bmp = Bitmap.createBitmap(bmp);
		
		postInvalidate();
	}
	
	/**
	 * Copies item, then shifts both endpoints so that item's center lands on (MEASURE_W2,
	 * MEASURE_H2). With center (500,400), MEASURE_W2 100 and MEASURE_H2 80 the shift is (400,320),
	 * so p1 (480,390) becomes (80,70). The center itself is copied unshifted.
	 */
	public void setHairLen(int num, HairData item) {
		HairData data = new HairData(item);
		
		int x = data.center.x - HairMeasure_Activity.MEASURE_W2;
		int y = data.center.y - HairMeasure_Activity.MEASURE_H2;
		
		data.p1.x -= x;
		data.p1.y -= y;
		data.p2.x -= x;
		data.p2.y -= y;
		
		this.data.setData(data);
		
		number = num;
		postInvalidate();
	}
	
	public void reset() {
    	if ( bmp != null ) {
    		bmp.recycle();
    		bmp = null;
    	}
    	
    	deleteLabel();
    	postInvalidate();
    }
	
	public void deleteLabel() {
    	// Hides both the line and the number; editLabel hides only the line.
    	data.len = -1;
    	number = -1;
       	postInvalidate();
	}
	
	public void editLabel() {
    	data.len = -1;
    	postInvalidate();
	}
	
	public void setTouchAction(boolean click) {
		if ( click ) 
			setOnTouchListener(this);
		else {
			setOnTouchListener(null);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX(), y = (int)event.getY();
		
		int w = getWidth();
		int h = getHeight();
		
		// Clamped to the view bounds so the mapped points stay within the bitmap.
		if (x < 0) x = 0;
		else if (x > w) x = w;
		
		if (y < 0) y = 0;
		else if (y > h) y = h;
		
		// View-to-bitmap scale; touch must only be on while a bitmap is set.
		float rx = (float)bmp.getWidth() / (float)getWidth();
		float ry = (float)bmp.getHeight() / (float)getHeight();
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {								
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			data.p1.x = (int)(x * rx);
			data.p1.y = (int)(y * ry);
			data.p2.x = (int)(x * rx);
			data.p2.y = (int)(y * ry);
			// Length 0 rather than -1, so the line is drawn from the first touch.
			data.len = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			data.p2.x = (int)(x * rx);
			data.p2.y = (int)(y * ry);
			data.len = getLength(data.p1, data.p2);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// One line per edit: touch turns itself off, and the handler is told with COM_EDIT.
			setTouchAction(false);
			if (handler != null)
				handler.sendEmptyMessage(HairMeasure_Activity.COM_EDIT);
			break;
		}
		
		postInvalidate();
		return true;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public double getLength(Point p1, Point p2) {
		// Pixel distance scaled by 1000/282, so a 282-pixel line gives 1000, labelled "1000.000"
		// or "1.000".
		double len = Math.sqrt( ( ( p2.x-p1.x ) * ( p2.x-p1.x ) ) + ( ( p2.y-p1.y ) * (p2.y-p1.y ) ) );
		len = len * 1000.0 / 282.0;
		
		return len;
	}
	
	public HairData getLabelData() {
		// Returns the view's own object, so later touches change what the caller holds.
		return data;
	}
	
	public void setCenter(Point center) {
		// Only the center is changed here; touches never move it.
		this.data.center.x = center.x;
		this.data.center.y = center.y;
	}
	
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
    }
}
