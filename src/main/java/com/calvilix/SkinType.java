/*
 * Custom view that plots marker bitmaps on a moisture versus sebum chart. init sizes the arrays,
 * starts every point hidden, and decodes one bitmap per resource id. setValue stores a point and
 * triggers a redraw. onDraw maps each 0 to 99 score pair to view pixels, with moisture along x and
 * sebum along y. The bitmaps are recycled when the view detaches, and recycled points are no
 * longer drawn.
 */
package com.calvilix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SkinType extends View {
	
	int[] mMoist;
	int[] mSebum;
	Bitmap[] mPoint;
	
	/**
	 * img_pt_ids must hold at least cnt ids; values of -1 keep each point hidden until setValue.
	 */
	public void init(int cnt, int[] img_pt_ids) {

		mMoist = new int[cnt];
		mSebum = new int[cnt];
		mPoint = new Bitmap[cnt];
		
		for (int i = 0; i < cnt; i++) {
			mMoist[i] = -1;
			mSebum[i] = -1;
			mPoint[i] = BitmapFactory.decodeResource(getResources(), img_pt_ids[i]);				
		}
	}
	
	/**
	 * i must be below the cnt given to init, and init must have run first.
	 */
	public void setValue(int i, int moist, int sebum) {
		
		mMoist[i] = moist;
		mSebum[i] = sebum;
		invalidate();
	}
	
	public SkinType(Context context) {
		super(context);
	}

	public SkinType(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkinType(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void drawSkinType(Canvas canvas, int w, int h) {
				
		if (mPoint != null) {
			// Iterating backwards draws index 0 last, so it sits on top.
			for (int i = mPoint.length - 1; i >= 0; i--) {
				// A negative value on either axis, or an image released at detach, hides that
				// point.
				if (mPoint[i] != null && mMoist[i] >= 0 && mSebum[i] >= 0) {
					
					int img_w2 = mPoint[i].getWidth();
					int img_h2 = mPoint[i].getHeight();
					
					// The marker is centered on the score and then clamped inside the view; for
					// example, moist 99 with w 600 and a 40-pixel image gives 580, clamped to 560.
					float x = (float)mMoist[i] / 99 * w - img_w2 / 2;
					if (x < 0) x = 0;
					else if (x > w - img_w2) x = w - img_w2;
					// Sebum is inverted so higher values sit higher on screen; sebum 99 gives a
					// negative y that clamps to 0.
					float y = (float)(99 - mSebum[i]) / 99 * h - img_h2 / 2;
					if (y < 0) y = 0;
					else if (y > h - img_h2) y = h - img_h2;
					canvas.drawBitmap(mPoint[i], x, y, null);
				}
			}			
		}
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
	
		int view_w = getWidth();
		int view_h = getHeight();
		
		drawSkinType(canvas, view_w, view_h);
		
		super.onDraw(canvas);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPoint != null) {
			for (int i = 0; i < mPoint.length; i++) {
				if (mPoint[i] != null) {
					mPoint[i].recycle();
					mPoint[i] = null;
				}
			}
		}		
	}
	
}
