/*
 * Draws a radar chart over a background image: two filled reference polygons from the C and B
 * grades, then up to four data polylines, each closed back to its first point and marked with
 * small squares. Only the two-argument constructor loads the center and axis end points and
 * allocates mValue and mShow. getPos places every point by scaling a value from 0 to 100 along the
 * line from the center to an axis end.
 */
package com.calvilix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class RadarChartView extends View {

	Point mCenter;
	Point[] mEnd;
	int[][] mValue;
	int[] mLineColor;
	boolean[] mShow;

    /**
     * drawGrade uses the array's own length as the number of polygon corners, so a grade array
     * must not have more entries than mEnd.
     */
    int[] mCValue = {30, 30, 30, 30, 30, 30, 30};
    int[] mBValue = {60, 60, 60, 60, 60, 60, 60};

    private float r = 1;

    public RadarChartView(Context context) {
        super(context);
    }

    public RadarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

		int cnt = MeasureInfo.measure_count;
        mCenter = new Point();
        mCenter.x = this.getResources().getInteger(R.integer.graph_center_x);
        mCenter.y = this.getResources().getInteger(R.integer.graph_center_y);
        int[] x = this.getResources().getIntArray(R.array.graph5_x);
        int[] y = this.getResources().getIntArray(R.array.graph5_y);
        this.setBackgroundResource(R.drawable.graph_5);
        mEnd = new Point[cnt];
        for (int i = 0; i< cnt; i++) {
            mEnd[i] = new Point(x[i], y[i]);
        }
        mValue = new int[4][cnt];
        
        mLineColor = new int[]{0xFFFF3B23, 0xFFffff00, 0xFF00ff00, 0xFF00DEFF};

        mShow = new boolean[4];
    }

    public RadarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGrade(int[] c_value, int[] b_value) {
    	mCValue = c_value;
    	mBValue = b_value;
    }

    public void setLineColor(int[] colors) {
    	mLineColor = colors;
    }

    public int[] getCValue() { return mCValue; }
    public int[] getBValue() { return mBValue; }
    
    /**
     * Scales the current coordinates in place, so calls compound: calling with 2 twice leaves the
     * points at four times their resource values.
     */
    public void setRatio(float ratio) {
    	r = ratio;
        mCenter.x = (int)(mCenter.x*ratio);
        mCenter.y = (int)(mCenter.y*ratio);
        if (mEnd!=null) {
            for (int i=0;i<mEnd.length;i++) {
                mEnd[i].x = (int)(mEnd[i].x*ratio);
                mEnd[i].y = (int)(mEnd[i].y*ratio);
            }
        }
    }

	public void drawGrade(Canvas canvas, int[] grade_value, int color) {
        Point start = new Point();
        Path path = new Path();
        Point end = getPos(mCenter, mEnd[0], 100, grade_value[0]);
        path.moveTo(end.x, end.y);
        
        for (int i = 1; i < grade_value.length; i++) {
            end = getPos(mCenter, mEnd[i], 100, grade_value[i]);
            path.lineTo(end.x, end.y);
        }
        path.close();

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
		
		canvas.drawPath(path, p);
	}

    public void drawData(Canvas canvas) {
        Paint p = new Paint(); 
        int line = (int)(3*Resolution.scaledDensity);
        p.setStrokeWidth(line);
        Point start = new Point();
        Point end = new Point();
        Point end_1 = new Point();
        try {
	        // Rows are drawn from last to first, so series 0 ends up on top. Any exception stops
	        // the rest of the drawing without a message.
	        for (int j=mValue.length-1;j>=0;j--) {
	        	if (mShow[j]==false)
	        		continue;

	        	p.setColor(mLineColor[j]);

	        	start = getPos(mCenter, mEnd[0], 100, mValue[j][0]);

	            end_1 = getPos(mCenter, mEnd[0], 100, mValue[j][0]);
	            canvas.drawRect(start.x-4, start.y-4, start.x+4, start.y+4, p);
	
	            for (int i=1;i<MeasureInfo.measure_count;i++) {
	                end = getPos(mCenter, mEnd[i], 100, mValue[j][i]);
	                canvas.drawLine(end_1.x, end_1.y, end.x, end.y, p);
	                canvas.drawRect(end.x-4, end.y-4, end.x+4, end.y+4, p);
	                end_1 = end;
	            }
                canvas.drawLine(start.x, start.y, end_1.x, end_1.y, p);
	        }
        } catch (Exception e) {
        	;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	drawGrade(canvas, mCValue, 0x31000000);
    	drawGrade(canvas, mBValue, 0x16FFFFFF);

        drawData(canvas);
        
        super.onDraw(canvas);
    }

    public Point getPos(Point s, Point e, int max, int value) {
        Point d = new Point();

        d.x = e.x - s.x;
        d.y = e.y - s.y;

        // Slope of the axis. When d.x is 0 the double division gives infinity or NaN rather than
        // an exception, and that case is handled separately below.
        double a = d.y / (double) d.x;

        Point pt = new Point();
        // Distance along the axis, e.g. an axis 200 px long with value 30 gives l = 200/100*30 =
        // 60 px from the center.
        double l = (Math.sqrt(d.x * d.x + d.y * d.y) / max) * value;
        if (d.x == 0) {
        	// A vertical axis is always treated as pointing up, since y drops by l whatever the
        	// sign of d.y.
        	pt.x = s.x;	pt.y = (int) (-l + s.y);
        } else {
        	double theta = Math.atan(a);
            // atan returns angles only between -90 and 90 degrees, so the x step is negated for
            // axes that point left; y then follows from the slope.
            if(e.x < s.x){
                pt.x = (int) (-Math.cos(theta) * l + s.x);
            } else {
                pt.x = (int) (Math.cos(theta) * l + s.x);
            }
            pt.y = (int) (a * (pt.x - s.x) + s.y);
        }

        return pt;
    }

    public void setValue(int x, int y, int value) {
    	// Negative values are clamped to 0 so a point never passes the center, while values above
    	// 100 are kept and reach past the axis end.
    	if (value<0) value = 0;
    	mValue[x][y] = value;
    }

    public void showData(boolean bShow, int idx) {
    	mShow[idx] = bShow;
    	postInvalidate();
    }
}
