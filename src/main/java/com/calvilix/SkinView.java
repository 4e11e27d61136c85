/*
 * An Android view that fits a main bitmap, or an alternate result bitmap, into its padded area
 * through a pan/zoom matrix, and draws measurement overlays on top. Touch events drag or pinch
 * that matrix, and matrixTurning clamps it after every event. A tap either switches between the
 * two bitmaps or, in rect mode, places a measure box, picks the nearest label and posts a message
 * to the handler. The label list must be created with initHairLabels before addLabel is called.
 * The label lengths feed the count, mean and standard-deviation methods.
 */
package com.calvilix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class SkinView extends View implements View.OnTouchListener {
	
	/**
	 * Movement threshold in raw touch pixels; a press that moves no farther than this still counts
	 * as a tap.
	 */
	final int CLICK_DIST = 5;
	/**
	 * Minimum finger spacing for a pinch; init multiplies the constructors' value of 10 by the
	 * screen density.
	 */
	float mClickLimit;
	int scale_bar;
	int border_clr;
	int border_stroke_width;
	int freeze_clr;
	boolean live_mode;
	int len_type;
	
	private Matrix matrix = null;
	Matrix upDownMat;
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int DOWN = 3;
	/**
	 * DOWN marks a press that has not yet moved past CLICK_DIST; on release it is treated as a
	 * tap.
	 */
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private float min_ratio = 1f;  // minimum 100%
	private float max_ratio = 2f;  // maximum 300%
	boolean zoom = false;
	
	Bitmap bmp_skin = null;
	Bitmap bmp_res = null;
	boolean skin = true;
	boolean focus = false;
	boolean circle;
	boolean rect;
	/**
	 * Measure-box centre in view pixels; (-1,-1) means no box is drawn.
	 */
	Point ptRtCenter;
	
	String strScaleBar;
	ArrayList<HairData> mLabels;
	Handler handler;
	/**
	 * Index into mLabels of the highlighted label, or -1 for none.
	 */
	int sel;
	boolean num_label;

	public SkinView(Context context) {
		super(context);
		mLabels = null;
		circle = false;
		rect = false;
		ptRtCenter = new Point(-1,-1);
		handler = null;
		sel = -1;
		num_label=false;
		scale_bar = 0;
		len_type = 0;
		freeze_clr = Color.GREEN;
		border_clr = Color.TRANSPARENT;
		border_stroke_width = 1;
		mClickLimit = 10;
		init();
	}

	public SkinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLabels = null;
		circle = false;
		rect = false;
		ptRtCenter = new Point(-1,-1);
		handler = null;
		sel = -1;
		num_label=false;
		scale_bar = 0;
		len_type = 0;
		freeze_clr = Color.GREEN;
		border_clr = Color.TRANSPARENT;
		border_stroke_width = 1;
		mClickLimit = 10;
		init();
	}
	
	public void setLenType(int type) {
		len_type = type;
	}

	/**
	 * Requires initHairLabels to have been called first. The new label becomes the selection, and
	 * its index is returned.
	 */
	public int addLabel(HairData label) {
		mLabels.add(label);
		sel = mLabels.size()-1;
		postInvalidate();
		return sel;
	}
	
	public void setSelLabel(int sel) {
		this.sel = sel;
	}

	public void initHairLabels() {
		mLabels = new ArrayList<HairData>();
	}
	
	/**
	 * After this the list is null, so getMeasureCount returns 0 and onDraw skips label drawing.
	 */
	public void deleteHairLabels() {
		if(mLabels!=null) mLabels.clear();
		mLabels = null;
	}
	
	public void showCirCle(boolean circle) {
		this.circle = circle;
		postInvalidate();
	}
	
	public void setLiveMode(boolean live) {
		live_mode = live;
	}
	
	public void setFocus(boolean focus) {
		this.focus = focus;
		postInvalidate();
	}
	
	public void setScaleBar(int um) {
		scale_bar = um;
	}
	
	public void showRect(boolean show) {
		rect = show;
	}
	
	public void setHandler(Handler h) {
		handler = h;
	}
	
	/**
	 * Has no effect unless a result bitmap exists, so the view never switches to an empty result
	 * panel.
	 */
	public void toggleSkinView() {
		if(bmp_res != null) {
			skin = !skin;
			postInvalidate();
		}
	}

	public void setFreezeBorder(int color) {
		freeze_clr = color;
	}

	public void setBorder(int color, int stroke_width) {
		border_clr = color;
		border_stroke_width = stroke_width;
	}

	/**
	 * Maps ptRtCenter from view pixels to bitmap pixels. The effective scale is the matrix scale
	 * times the view width over the bitmap width, and the translation is subtracted before
	 * dividing. Example: matrix scale 2, translation x -100, view width 1280, bitmap width 640
	 * give a scale of 4, so x 300 becomes (300+100)/4 = 100. The x scale is used for both axes.
	 */
	public Point getPoint() {
		float[] values = new float[9];
		matrix.getValues(values);
		Point pt = new Point(ptRtCenter);
		float rx = (float)getWidth() / getW();
		values[0] *= rx;
		pt.x = (int)((pt.x - values[2]) / values[0]);
		pt.y = (int)((pt.y - values[5]) / values[0]);

		return pt;
	}
	
	private void init() {
		matrix = new Matrix();
		matrix.reset();
		
		upDownMat = new Matrix();
		upDownMat.reset();
		// Vertical flip matrix.
		upDownMat.postScale(1.f, -1.f);
		
		mClickLimit *= Resolution.scaledDensity;
		
		strScaleBar = "100"+ "\u03BC" + "m";
	}

	public void setTouchAction(boolean touch) {
		if(touch) {
			this.setOnTouchListener(this);
		} else {
			this.setOnTouchListener(null);
		}
	}

	/**
	 * mDecoding is raised around the decode so other code can tell that the shared image buffer is
	 * being read. Only the first image_size bytes are decoded.
	 */
	public void updateImage() {
		MSS_Service.mDecoding = true;
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}

		bmp_skin = BitmapFactory.decodeByteArray(MSS_Service.image_data, 0, MSS_Service.image_size); 
		MSS_Service.mDecoding = false;
		postInvalidate();
	}

	public void setImage(Bitmap bitmap) {
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}

		if(bitmap != null) {
			bmp_skin = Bitmap.createBitmap(bitmap);
		}
		
		postInvalidate();
	}

	/**
	 * With prev_img_recycle false, the old bitmap is dropped without recycling, for callers that
	 * still hold it.
	 */
	public void setImage(Bitmap bitmap, boolean prev_img_recycle) {
		if(bmp_skin != null && prev_img_recycle) {
			bmp_skin.recycle();
			bmp_skin = null;
		}

		if(bitmap != null) {
			bmp_skin = Bitmap.createBitmap(bitmap);
		} else {
			bmp_skin = null;
		}
		
		postInvalidate();
	}

	public void setResImage(Bitmap bitmap) {
		if(bmp_res != null) {
			bmp_res.recycle();
			bmp_res = null;
		}
		// A null argument clears the result image but does not trigger a redraw.
		if(bitmap != null) {
			bmp_res = Bitmap.createBitmap(bitmap);
			postInvalidate();
		}
	}
	
	/**
	 * Returns false if the name is null or decoding fails; either way the previous result bitmap
	 * is already recycled.
	 */
	public boolean setResImageFile(String image_name) {
		if(bmp_res != null) {
			bmp_res.recycle();
			bmp_res = null;
		}
		
		if(image_name != null) {
			bmp_res = BitmapFactory.decodeFile(image_name);
		}
		postInvalidate();
		return (bmp_res != null);
	}

	public boolean setImageFile(String image_name) {
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}
		
		if(image_name != null) {
			bmp_skin = BitmapFactory.decodeFile(image_name);
		}
		postInvalidate();
		return (bmp_skin != null);
	}

	public void setImageFile(InputStream is) {
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}
		
		if(is != null) {
			bmp_skin = BitmapFactory.decodeStream(is);
		}
		postInvalidate();
	}

	public boolean isEmpty() {
		return (bmp_skin == null);
	}	
	
	public Bitmap getImage() {
		return bmp_skin;
	}

	public Bitmap getResImage() {
		return bmp_res;
	}

	public int getW() {
		return (bmp_skin == null ? 0 : bmp_skin.getWidth());
	}

	public int getH() {
		return (bmp_skin == null ? 0 : bmp_skin.getHeight());
	}
	
	/**
	 * Returns ARGB pixels in row order with a stride equal to the width, or null when no image is
	 * loaded.
	 */
	public int[] getImageData() {
		if (bmp_skin == null) return null;
		
		int width = bmp_skin.getWidth();
		int height = bmp_skin.getHeight();
		int[] pixels = new int[width * height];
		bmp_skin.getPixels(pixels, 0, width, 0, 0, width, height);
		
		return pixels;
	}

	/**
	 * Label coordinates are multiplied by r to reach canvas space. The shown number is 1-based:
	 * magenta when selected, yellow otherwise.
	 */
	private void drawNumber(int index, Point pt, Canvas canvas, float r) {
		int x = (int)(pt.x * r);
		int y = (int)(pt.y * r);
		
		float txt_sz = 17 * Resolution.scaledDensity;
		Paint clrPaint = new Paint();
		clrPaint.setTextSize(txt_sz);
		clrPaint.setStyle(Style.FILL);						
		if(sel == index) {
			clrPaint.setColor(Color.rgb(255, 0, 255));
		} else {
			clrPaint.setColor(Color.rgb(255, 255, 0));
		}
		String strLen = String.format("%d", index+1);
		clrPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(strLen, x, y, clrPaint);
	}
	
	/**
	 * A negative len marks a label that has only a centre, so just its number is drawn.
	 */
	public void drawAllLen(Canvas canvas, float r) {
		int size = mLabels.size();
		for(int i=0;i<size;i++) {
			HairData label = mLabels.get(i);
			if(label.len >= 0.)
				drawLen(i, label, canvas, r);
			else 
				drawNumber(i, label.center, canvas, r);
		}
	}
	
	/**
	 * With len_type 1 the segment is drawn as a circle whose diameter is the segment. Example: p1
	 * (100,50) and p2 (160,130) with r 2 give canvas points (200,100) and (320,260), a centre of
	 * (260,180) and a radius of 200/2 = 100. Otherwise a line is drawn with filled squares at both
	 * ends. The text "index )len" is placed at the midpoint.
	 */
	public void drawLen(int index, HairData label, Canvas canvas, float r) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		
		Point p1 = new Point(label.p1);
		Point p2 = new Point(label.p2);
		
		int x = (int)(p1.x * r);
		int y = (int)(p1.y * r);
		int x2 = (int)(p2.x * r);
		int y2 = (int)(p2.y * r);
		
		int line = (int)(1 * Resolution.scaledDensity);
		paint.setStrokeWidth(line);
		if(len_type == 1) {
			float cx = (x+x2) / 2.f;
			float cy = (y+y2) / 2.f;
			float len = (float)Math.sqrt((x-x2)*(x-x2) + (y-y2)*(y-y2)) / 2;
			canvas.drawCircle(cx, cy, len, paint);
		} else {
			canvas.drawLine(x, y, x2, y2, paint);
			
			int rt_m  = (int)(3 * Resolution.scaledDensity);
			paint.setStyle(Style.FILL);
			Rect rt = new Rect(x-rt_m, y-rt_m, x+rt_m, y+rt_m);
			canvas.drawRect(rt, paint);
			
			Rect rt1 = new Rect(x2-rt_m, y2-rt_m, x2+rt_m, y2+rt_m);
			canvas.drawRect(rt1, paint);
		}
		
		if(sel == index) {
			paint.setColor(Color.rgb(255, 0, 255));
		} else {
			paint.setColor(Color.rgb(255, 255, 0));
		}
		String strLen = String.format("%d )%.3f", index+1, label.len);
		int px = (x+x2) / 2;
		int py = (y+y2) / 2;
	
		float txt_sz = 17 * Resolution.scaledDensity;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(txt_sz);
		paint.setStyle(Style.FILL);						
		canvas.drawText(strLen, px, py, paint);

	}

	/**
	 * Drawn after the zoom matrix is restored, so r must already include the zoom. The half-sizes
	 * MEASURE_W2 and MEASURE_H2 are scaled by r around ptRtCenter.
	 */
	private void drawMeasureBox(Canvas canvas, double r) {
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		
		int tmp_x = (int) (HairMeasure_Activity.MEASURE_W2 * r);
		int tmp_y = (int) (HairMeasure_Activity.MEASURE_H2 * r);

		int i = (int)(1 * Resolution.scaledDensity);

		canvas.drawRect(ptRtCenter.x-tmp_x, ptRtCenter.y-tmp_y,
						ptRtCenter.x+tmp_x, ptRtCenter.y+tmp_y, paint);
	}

	/**
	 * Insets rc in place so the stroke falls inside it. With a stroke width of 3, left and top
	 * move by 1 and right and bottom by 2.
	 */
	void drawRect(Canvas canvas, Rect rc, int clr, int stroke_width) {
		Paint paint = new Paint();
		paint.setColor(clr);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(stroke_width);

		Rect tmp = rc;

		int w2 = stroke_width / 2;
		tmp.left += w2;
		tmp.top += w2;
		tmp.right -= stroke_width - w2;
		tmp.bottom -= stroke_width - w2;

		canvas.drawRect(rc, paint);
	}

	/**
	 * Radius is half the padded height. onDraw calls this while the zoom matrix is still applied,
	 * so the circle pans and zooms with the image.
	 */
	public void drawRoiCircle(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		
		int y = getPaddingTop();
		int h2 = (getHeight() - y - getPaddingBottom()) / 2;

		int line = (int)(1 * Resolution.scaledDensity);
		paint.setStrokeWidth(line);

		canvas.drawCircle(getWidth()/2, getHeight()/2-y, h2, paint);
	}

	private void drawNoImage(Canvas canvas, Rect rt) {
		Paint paint = new Paint();
		if(live_mode == false) {
			paint.setColor(Color.BLACK);
			canvas.drawRect(rt, paint);
			
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			int txt_size = (int)(getWidth() * 0.08);
			paint.setTextSize(txt_size);
		} else {
			paint.setColor(Color.rgb(0x40, 0x40, 0x40));
			canvas.drawRect(rt, paint);
		}
	}

	/**
	 * The bitmap is drawn into dst at the origin because the pan/zoom matrix is post-translated by
	 * the padding; r keeps the matrix x scale. Labels, the ROI circle and the bitmap share the
	 * transformed canvas. The border, scale bar and measure box are drawn after restore in view
	 * coordinates.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		Matrix m = canvas.getMatrix();
		float[] mv = new float[9];
		m.getValues(mv);

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int w = getWidth() - x - getPaddingRight();
		int h = getHeight() - y - getPaddingBottom();

		Rect dst = new Rect(0, 0, w, h);
		Rect rect = new Rect(x, y, x+w, y+h);

		canvas.save();

		float r = 1.f;

		if(matrix != null) {
 			Matrix m2 = new Matrix(matrix);

			float [] temp = new float[9];
			m2.getValues(temp);

			r = temp[0];

			m2.postTranslate(x, y);
			canvas.concat(m2);
		}

		boolean skin_on = (skin && bmp_skin != null);
		int line_1 = (int)(1 * Resolution.scaledDensity);

		// With focus the border uses this density-scaled width; a coloured border without focus
		// uses the 1-dp line_1 instead.
		int border = (int)(border_stroke_width * Resolution.scaledDensity);

		if(skin_on) {
			Rect src = new Rect(0, 0, bmp_skin.getWidth(), bmp_skin.getHeight());
			canvas.drawBitmap(bmp_skin, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		else if(!skin && bmp_res != null) {
			Rect src = new Rect(0, 0, bmp_res.getWidth(), bmp_res.getHeight());
			canvas.drawBitmap(bmp_res, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		else {
			// 입력 이미지가 없는 경우
			drawNoImage(canvas, dst);

			// The save from above is undone here because this branch returns early.
			canvas.restore();
			if (focus) {
				drawRect(canvas, rect, Color.GRAY, border);
			} else if(border_clr != Color.TRANSPARENT) {
				drawRect(canvas, rect, border_clr, border);
			}

			super.onDraw(canvas);
			return;
		}

		if(!MSS_Service.mLive && mLabels != null) {
			// Label coordinates live in a 640-wide space; on a 1280-pixel-wide view r is 2. The
			// zoom matrix is applied on top of that.
			drawAllLen(canvas, (float)getWidth() / 640.f);
		}
		if(this.circle)
			drawRoiCircle(canvas);
		
		canvas.restore();

		int rect_clr = Color.TRANSPARENT;
		int sw = line_1;
		if (focus) {
			rect_clr = Color.GRAY;
			sw = border;
		} else if(border_clr != Color.TRANSPARENT) {
			rect_clr = border_clr;
		}
		if(rect_clr != Color.TRANSPARENT) {
			drawRect(canvas, rect, rect_clr, sw);
		}

		if(!MSS_Service.mLive) {
			// rx turns bitmap pixels into view pixels. Multiplied by the zoom r, it gives the
			// on-screen length of scale_bar and of the measure box.
			float rx = (float)getWidth() / getW();
			if(scale_bar > 0.)
				drawScalebar(canvas, r*rx);

			if(ptRtCenter.x >= 0 && ptRtCenter.y >= 0) {
				drawMeasureBox(canvas, r*rx);
			}
		}
		
		super.onDraw(canvas);
	}
	
	public void release() {
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}
	}
	
	/**
	 * Compares box and label centres in bitmap pixels via getPoint. Only labels strictly closer
	 * than MEASURE_W2 qualify; the nearest one wins, and -1 is returned when none qualifies.
	 */
	private int searchSelLabel() {
		int len = mLabels.size();
		Point pt = new Point(getPoint());
		double min_dist = HairMeasure_Activity.MEASURE_W2;
		int min_sel = -1;
		for(int i=0;i<len;i++) {
			HairData label = mLabels.get(i);
			double dist = Math.sqrt((pt.x-label.center.x)*(pt.x-label.center.x) + 
										(pt.y-label.center.y)*(pt.y-label.center.y));
			if(min_dist > dist) {
				min_dist = dist;
				min_sel = i;
			}
		}
		return min_sel;
	}
	
	public int getSelLabel() {
		return sel;
	}
	
	public HairData getSelData() {
		return mLabels.get(sel);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Without a main bitmap the event is not consumed, so no drag, zoom or tap happens.
		if(bmp_skin == null) return false;

		float x = event.getX();
		float y = event.getY();

		PointF curr = new PointF();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture is computed relative to this snapshot, not by stacking small
                // deltas.
                savedMatrix.set(matrix);
                start.set(x, y);
                mode = DOWN;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch starts only when the fingers are farther apart than mClickLimit. Starting
                // a zoom also removes the measure box.
                oldDist = spacing(event);
                if (oldDist > mClickLimit) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    ptRtCenter.x = ptRtCenter.y = -1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG || mode == DOWN) {
                    curr.x = x;
                    curr.y = y;
                    PointF dif = new PointF(curr.x - start.x, curr.y - start.y);
                    double dist = Math.sqrt(dif.x * dif.x + dif.y * dif.y);
                    // The first move beyond CLICK_DIST turns the press into a drag, so it is no
                    // longer handled as a tap on release.
                    if (dist > CLICK_DIST) {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(dif.x, dif.y);
                        mode = DRAG;
                    }
                }
                else if(mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > mClickLimit) {
                        matrix.set(savedMatrix);
                        // Scale is the ratio of the current finger spacing to the spacing at pinch
                        // start, applied around the midpoint from that moment.
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Only an unmoved press reaches here. Without rect mode the tap toggles the
                // bitmaps; in rect mode it places the box.
                if (mode == DOWN) {
					if (!rect) {
						if (bmp_res != null) {
							skin = !skin;
						}
					} else {
						float[] values = new float[9];
						matrix.getValues(values);
						int w = getWidth();

						float rx = (float) getWidth() / getW();
						values[0] *= rx;

						// Box half-sizes in view pixels, rounded. The centre is then clamped so
						// the box stays inside the view. Example: with roi_w2 of 60, a tap at x 10
						// is moved to x 61.
						int roi_w2 = (int) (values[0] * HairMeasure_Activity.MEASURE_W2 + 0.5);
                        int roi_h2 = (int) (values[0] * HairMeasure_Activity.MEASURE_H2 + 0.5);

                        if (x < roi_w2) {
                            x = roi_w2 + 1;
                        } else if (x + roi_w2 > w) {
                            x = w - roi_w2 - 1;
                        }
                        ptRtCenter.x = (int) x;

                        int h = getHeight();
                        if (y < roi_h2) {
                            y = roi_h2 + 1;
                        } else if (y + roi_h2 > h) {
                            y = h - roi_h2 - 1;
                        }
                        ptRtCenter.y = (int) y;

                        // The 100 ms delayed message is MEASURE when no label is near the box and
                        // SEL_THICKNESS when one was selected.
                        if (handler != null) {
                            sel = searchSelLabel();
                            if (sel < 0) {
                                handler.sendEmptyMessageDelayed(HairMeasure_Activity.MEASURE, 100);
                            } else {
                                handler.sendEmptyMessageDelayed(HairMeasure_Activity.SEL_THICKNESS, 100);
                            }
                        }
                    }
                    postInvalidate();
                }

                mode = NONE;
            }
            break;
		}

		// Runs after every event, including moves, so the matrix is never left outside its limits
		// between frames.
		matrixTurning(matrix, v);
		postInvalidate();
		return true;
	}

    /**
     * Keeps the image covering the view: translation x is held between width*(1-scale) and 0.
     * Example: width 1000 at scale 2 allows -1000 to 0. A scale above min_ratio+max_ratio reverts
     * to the last accepted values stored in savedMatrix2. A scale below min_ratio resets to that
     * ratio with no offset. The result becomes the new savedMatrix2.
     */
    private void matrixTurning(Matrix matrix, View v) {
		float[] value = new float[9]; //Create an array with size 9

		matrix.getValues(value); //Save all the 9 value from the matrix to the value array

		float[] savedValue = new float[9]; //Create an array with size 9

		savedMatrix2.getValues(savedValue); //Save all the 9 value from the matrix to the value array

		int width = v.getWidth();
		int height = v.getHeight();

		int x = 0;
        int y = 0;

		int scaleWidth = (int)(width * value[Matrix.MSCALE_X]);

		int scaleHeight = (int)(height * value[Matrix.MSCALE_Y]);

		if (value[Matrix.MTRANS_X] < (width - scaleWidth)) value[Matrix.MTRANS_X] = width - scaleWidth + x;
		if (value[Matrix.MTRANS_Y] < (height + y - scaleHeight)) value[Matrix.MTRANS_Y] = height - scaleHeight + y;
		if (value[Matrix.MTRANS_X] > x) value[Matrix.MTRANS_X] = x;
		if (value[Matrix.MTRANS_Y] > y) value[Matrix.MTRANS_Y] = y;

		if (value[Matrix.MSCALE_X] > (min_ratio + max_ratio) || value[Matrix.MSCALE_Y] > (min_ratio + max_ratio)) {
			value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
			value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
			value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
			value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
		}

		if (value[Matrix.MSCALE_X] < min_ratio || value[Matrix.MSCALE_Y] < min_ratio) {
			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = min_ratio;
			value[Matrix.MTRANS_X] = 0;
			value[Matrix.MTRANS_Y] = 0;
		}

		matrix.setValues(value); //save the new value in the matrix

		savedMatrix2.set(matrix);

	}

	/**
	 * Uses only the first two pointers; callers run it only while a second finger is down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
		
	public int getMeasureCount() {
		return (mLabels != null ? mLabels.size() : 0);
	}
	
	/**
	 * Averages every label's len, including the negative ones of number-only labels.
	 */
	public double getMeasureAverage() {
		int count = getMeasureCount();
		if(count <= 0) return 0;
		
		double avg = 0;
		for(int i=0;i<count;i++) {
			avg += mLabels.get(i).len;
		}
		avg = avg / count;
		return avg;
	}
	
	/**
	 * Population deviation, dividing by count. Example: lengths 2 and 4 give a mean of 3 and
	 * E[X^2] of 10, so the variance is 10 - 9 = 1 and the deviation is 1.
	 */
	public double getMeasureStandardDeviation() {
		int count = getMeasureCount();
		if(count <= 0) return 0.;
		
		double avg = getMeasureAverage();
		double sum = 0.;
		for(int i=0;i<count;i++) {
			double len = mLabels.get(i).len;
			sum += ( len * len);
		}
		// σ2(X) = E[X^2] - E[X]^2
		double variance = (sum / (double)count) - (avg*avg);

		// rounding can push a zero variance slightly below zero
		if(variance < 0.) variance = 0.;
		return Math.sqrt(variance);
	}
	
	public void resetLabel() {
		if(mLabels != null)
			mLabels.clear();
		sel = -1;
		postInvalidate();
	}
	
	public void deleteSelLabel() {
		if(sel < 0) return;

		// The selection is cleared because the entries after the removed index shift down.
		mLabels.remove(sel);
		sel = -1;
		postInvalidate();
	}	
	
	/**
	 * Copies both endpoints and len into the stored object; its centre is left unchanged.
	 */
	public void editSelLabel(HairData label) {
		if(sel < 0) return;
		
		HairData temp = mLabels.get(sel);
		temp.p1.x = label.p1.x;
		temp.p1.y = label.p1.y;
		temp.p2.x = label.p2.x;
		temp.p2.y = label.p2.y;
		temp.len = label.len;
		postInvalidate();
	}
	
	public void setNumberLabel(boolean flag) {
		num_label = flag;
	}
	
	public int getLenDataSize() {
		return (mLabels == null ? 0 : mLabels.size());
	}
	
	/**
	 * Returns null rather than an empty iterator when no list exists.
	 */
	public Iterator<HairData> getLenData() {
		return (mLabels == null ? null : mLabels.iterator());
	}

	public void resetMeasureBox() {
		ptRtCenter.x = ptRtCenter.y = -1;
	}

	/**
	 * Both bitmaps are recycled, so a reattached view shows the no-image panel until a new image
	 * is set.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(bmp_skin != null) {
			bmp_skin.recycle();
			bmp_skin = null;
		}
		if(bmp_res != null) {
			bmp_res.recycle();
			bmp_res = null;
		}
	}

	/**
	 * Passing false shows the result bitmap if one exists; otherwise onDraw falls back to the
	 * no-image panel.
	 */
	public void showSkinImg(boolean view) {
		skin = view;
		postInvalidate();
	}

	/**
	 * The bar starts at a 5-dp margin and has 15-dp end ticks. Its length is scale_bar times r, so
	 * it follows the zoom. The text drawn below it is strScaleBar, which init sets once.
	 */
	private void drawScalebar(Canvas canvas, double r) {
		int scale_bar_temp = (int) (scale_bar * r);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		
		int line = (int)(1 * Resolution.scaledDensity);
		paint.setStrokeWidth(line);								
		
		int m  = (int)(5 * Resolution.scaledDensity);
		int l  = (int)(15 * Resolution.scaledDensity);
		
		canvas.drawLine(m, m, m, m+l, paint);
		canvas.drawLine(m, l/2+m, m+scale_bar_temp, l/2+m, paint);
		canvas.drawLine(m+scale_bar_temp, m, m+scale_bar_temp, m+l, paint);

		int y = (int)(35 * Resolution.scaledDensity);
		int txt_sz  = (int)(12 * Resolution.scaledDensity);
		paint.setTextSize(txt_sz);	
		paint.setStyle(Style.FILL);						
		canvas.drawText(strScaleBar, m, y, paint);
	}

}
