/*
 * Draws a grouped bar chart on an Android view, with either upright bars or bars growing sideways.
 * Callers fill it through setters: values indexed as category then series, labels, bar colours,
 * optional bands and the scale limits maxY and minY. The view then redraws, and onDraw passes the
 * view size to drawGraph. drawGraph paints the background, hands off to the vertical or horizontal
 * drawer, and finally lays the two axes and the unit text on top. Margins and text size are held
 * in pixels, scaled once by Resolution.scaledDensity in init.
 */
package com.calvilix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View {
	private String[] labels;
	/**
	 * Indexed [category][series]; each bar's width is sized from values[0].length, the series
	 * count of the first category.
	 */
	private double values[][]; 	
	/**
	 * Each row holds a low and a high value on the same scale as values; the horizontal graph
	 * paints row i as a dark band behind category i.
	 */
	private double[][] std_range;
	/**
	 * Indexed by series position j; each colour is also darkened to shade the edges of its bars.
	 */
	private int[] bar_clrs;
	
	private String title;
	/**
	 * Plot margins in pixels; init multiplies them by the scaled density, while setLeftSpace and
	 * setRightSpace store the raw number given.
	 */
	private int top = 30;
	private int bottom = 50;
	private int left = 50;
	private int right = 30; 
	private GraphType type = GraphType.Vertical;
	/**
	 * Scale limits: both drawers map minY to the plot's bottom or left edge and maxY to its top or
	 * right edge, so callers need maxY above minY before drawing, as both start at 0.
	 */
	private double maxY = 0;
	private double minY = 0;
	private String format = "%.2f";
	private String unit = "";
	/**
	 * Highlight index: compared with the series index to outline bars and with the label index to
	 * bold labels; -1 highlights nothing.
	 */
	private int sel = -1;
	private int back_clr = Color.WHITE;

	private boolean show_line = true;
	private boolean show_bar = true;
	private boolean show_value = true;
	private float txt_sz = 15;
	private int text_color = Color.BLACK;

	public void setTextColor(int clr) {
		this.text_color = clr;
	}

	public void setTextSize(float txt_size) {
		this.txt_sz = txt_size;
	} 
	
	public void setBackColor(int clr) {
		this.back_clr = clr;
	}
	
	public void showLine(boolean b) { 
		this.show_line = b;
	}
	
	public void showBar(boolean b) { 
		this.show_bar = b;
	}
	
	public void showValue(boolean b) {
		this.show_value = b;
	}
	
	enum GraphType {
		Vertical, Horizontal,
	}
	
	public GraphView(Context context) {
		super(context);
		init();
	}

	public GraphView(Context context,  AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	/**
	 * Resets layout and display defaults and converts margins and text size to pixels; data
	 * arrays, text colour and title are left as they are. Example: with scaledDensity 2, left
	 * becomes 100 and txt_sz 30. Calling it again rescales from the base numbers, not the current
	 * ones.
	 */
	public void init() {
		top = 30;
		bottom = 50;
		left = 50;
		right = 30;
		type = GraphType.Vertical;
		maxY = 0;
		minY = 0;
		format = "%.2f";
		unit = "";
		sel = -1;
		back_clr = Color.WHITE;
		show_line = true;
		show_bar = true;
		show_value = true;
		txt_sz = 15;
		
		txt_sz = txt_sz*Resolution.scaledDensity;
		top = (int) (top*Resolution.scaledDensity);
		bottom = (int)(bottom*Resolution.scaledDensity);
		left = (int)(left*Resolution.scaledDensity);
		right = (int)(right*Resolution.scaledDensity);
	}
	
	public void setGraph(GraphType type) {
		this.type = type;
	}
	
	public void setLeftSpace(int left) {
		this.left = left;
	}
	
	public void setRightSpace(int right) {
		this.right = right;
	}
	
	/**
	 * Paints y-axis ticks, bars, connecting lines, values and category labels for upright bars
	 * inside the plot area the margins leave.
	 */
	public void drawVerticalGraph(Canvas canvas, int w, int h, float txt_sz) {  
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int height = h - bottom - top;      
		int width = w - left - right;       
		
		double max = maxY;
		double min = minY;
				
		paint.setTextSize(txt_sz);	
		int line_1 = (int)(1*Resolution.scaledDensity);

		paint.setColor(Color.BLACK);
		paint.setTextAlign(Align.RIGHT); 
		paint.setStrokeWidth(line_1);
		
		int ver_cnt = 5;
		// Integer division happens before the float conversion: a height of 403 gives ticks 80 px
		// apart.
		float h_gap1 = height / ver_cnt;
		double v = (max - min) / ver_cnt;
		String y_form;
		// Scales whose max is below 1 keep two decimals so small tick values do not all print as
		// 0.
		if (max < 1) y_form = "%.2f";
		else y_form = "%.0f";
		// Half the text size, added to each tick's y, roughly centres its label on the tick.
		int d = (int)(txt_sz / 2);
		int lew = (int)(20*Resolution.scaledDensity);
		for (int i = 0; i <= ver_cnt; i++) {
			paint.setColor(Color.GRAY);
			float y = h_gap1*i;
			canvas.drawLine(left - lew, y+top, left, y + top, paint);
			paint.setColor(text_color);
			// Tick labels step from max down to minY in steps of (max - minY)/5, as the bars are
			// scaled. Example: max 100, minY 0 gives 100, 80, 60, 40, 20, 0.
			String strY = String.format(y_form, max - v*i);
			canvas.drawText(strY, left - lew, top + y + d, paint);
		}		
		

		paint.setTextAlign(Align.CENTER);
		
		int x1,y1,x2,y2;
		
		if (values != null) {    
			// 막대그래프가 존재하는 부분
			int item_t = width / values.length;	// 막대그래프의 전체 너비
			// Each category keeps 10% of its width as padding on both sides, and each bar 30% of
			// its slot; a single category gets no padding. Example: width 600, three categories
			// and two series give item_t 200, item_s 20, bar_t 80, bar_s 24, bar_h 32.
			int item_s = (values.length == 1) ? 0 : (int) (item_t*0.1);
			int bar_t = (item_t - item_s*2) / values[0].length;
			int bar_s = (int)(bar_t *0.3);
			int bar_h = bar_t - bar_s*2;
			// Pixels per unit; with height 400, max 100 and min 0, diff is 4, so a value of 25
			// tops out 100 px above the baseline.
			double diff = (double)height/(max-min);
			
			paint.setStyle(Style.FILL);
			for (int i = 0; i < values.length; i++) {
				// Line start: the centre top of the category's first bar, or the baseline when
				// that value is negative.
				x1 = item_t*i + bar_s + left+item_s + bar_h/2;
				if (values[i][0] < 0) y1 = top + height -1;
				else y1 = (int)( height - (values[i][0] - min)*diff) + top - 1;
				
				for (int j = 0; j < values[i].length; j++) {
					// Negative values and NaN fail this test and are skipped, leaving the line
					// start unchanged so the line joins the neighbouring drawn bars.
					if (!(values[i][j] >= 0)) continue;
					GradientDrawable grad;
					if (bar_clrs != null) {
						paint.setColor(bar_clrs[j]);
						// Darkens each channel by 60, clamped at 0, for the bar edges; 0xFF3080C0
						// gives the edge colour 0xFF004484.
						int r = Color.red(bar_clrs[j]) - 60;
						if (r < 0) r = 0;
						int g = Color.green(bar_clrs[j])  - 60;
						if (g < 0) g = 0;
						int b = Color.blue(bar_clrs[j]) - 60;
						if (b < 0) b = 0;
						int clr = Color.argb(255, r, g, b);
						grad = new GradientDrawable(Orientation.LEFT_RIGHT, 
							new int[] {clr, bar_clrs[j], clr});
					} else grad = new GradientDrawable(Orientation.LEFT_RIGHT, 
							new int[] {0xFFFC9600, 0xFFFFFF00, 0xFFFC9600});
					
					int l = item_t*i + bar_t*j + bar_s + left + item_s;
					int t = (int)( height - (values[i][j] - min)*diff)  + top- 1;
					int r = l + bar_h;
					int b = top + height - 1;
					
					if (show_bar) {
						Rect rc = new Rect(l, t, r, b);
						grad.setBounds(l, t, r, b);
						grad.draw(canvas);
						// The typeface chosen here is also the one the value text below is drawn
						// with.
						if (sel == j)  {
							paint.setColor(Color.GRAY);
							paint.setStyle(Style.STROKE);
							canvas.drawRect(rc, paint);
							paint.setStyle(Style.FILL);
							paint.setTypeface(Typeface.DEFAULT_BOLD);
						} else {
							paint.setTypeface(Typeface.DEFAULT);
						}
					}
					x2 = l + bar_h/2; y2 = t; 
					if (show_line) {
						paint.setStrokeWidth(line_1);
						paint.setColor(Color.GRAY);
						canvas.drawLine(x1, y1, x2, y2, paint);
					}
					// The next bar's line starts from this bar's top centre, so lines join
					// consecutive bars within one category.
					x1 = x2; y1 = y2;  
					if (show_value) {
						paint.setColor(text_color);
						String txt = String.format(format, values[i][j]);
						canvas.drawText(txt, x2, y2, paint);
					}
				}
				paint.setStrokeWidth(line_1);
				// Separators sit at each category's right edge and reach 20 px below the baseline.
				if (values.length > 1) {
					paint.setColor(Color.GRAY);
					canvas.drawLine((i+1)*item_t + left, top + height + 20, (i+1)*item_t + left, top+height, paint);
				}
			}
		}
		if (labels != null) {
			paint.setColor(text_color);
			int category_w = width / labels.length;
			int dw = category_w / 2;
			paint.setTextAlign(Align.CENTER);
			for (int i = 0; i < labels.length; i++) { 
				// Centres label i in its slot; width 600 and three labels give x = left + 100, 300
				// and 500.
				int x = (i+1) * category_w - dw + left;
				y2 = top + height + lew;
				if (sel == i) paint.setTypeface(Typeface.DEFAULT_BOLD);
				else paint.setTypeface(Typeface.DEFAULT);
				
				if (labels[i] == null || labels[i].length() <= 0) continue;
				// Labels split into lines on CRLF, each line drawn one text size lower than the
				// one before.
				String[] marr = labels[i].split("\r\n");
				for (String m : marr) {
					canvas.drawText(m, x, y2, paint);
					y2 = (int)(y2 + this.txt_sz);
				}
			}
		}
	}
	
	/**
	 * Horizontal counterpart: categories stack top to bottom and bars grow rightwards from the
	 * left axis.
	 */
	public void drawHorizontalGraph(Canvas canvas, int w, int h, float txt_sz) {  
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int height = h - bottom - top;
		int width = w - left - right;
		
		double max = maxY;
		double min = minY;
		
		int line_1 = (int)(1*Resolution.scaledDensity);
		int line_2 = (int)(2*Resolution.scaledDensity);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Align.CENTER);

		paint.setStrokeWidth(line_1);
		paint.setTextSize(txt_sz);	 
 		int lew = (int)(20*Resolution.scaledDensity);
		
		// x축 눈금 그리기
		int hor_cnt = 5;
		float v_gap1 = width / hor_cnt;
		// Labels step from minY to max, as the bars are scaled, rounded like the vertical
		// graph's. Example: max 47 gives labels 0, 9, 19, 28, 38, 47.
		double v1 = (max - min) / hor_cnt;
		String x_form = (max < 1) ? "%.2f" : "%.0f";
		
		// Bands are drawn first so ticks and bars paint over them; their row height comes from
		// values.length, so values must be set whenever std_range is.
		if (std_range != null) {
			float fi = (float)height / values.length;
			double gap = (double)width/(max-min); 
			for (int i = 0; i < std_range.length; i++) {
				int l = (int) ((std_range[i][0]-min)*gap + left + 1);
				int t = (int)(i*fi + top + 0.5);
				int r = (int) ((std_range[i][1]-min)*gap + left + 1);
				int b = (int)(t+fi + 0.5);
				Rect rc = new Rect(l, t, r, b);
			    paint.setColor(0xFF5C5C5C);
				canvas.drawRect(rc, paint);  
			}
		}
		  
		for (int i = 0; i <= hor_cnt; i++) {
			paint.setColor(Color.GRAY);
			float x = v_gap1*i;
			paint.setPathEffect(null);
			paint.setStrokeWidth(line_1);
			canvas.drawLine(x + left, top + height + 20, x + left, top + height, paint);
			paint.setPathEffect(null);
			paint.setColor(text_color);
			// Tick labels sit below the baseline by lew plus one text size.
			canvas.drawText(String.format(x_form, min + i*v1), left + x, top + height + lew + this.txt_sz, paint);
		}		

		paint.setTextAlign(Align.CENTER);
		
		if (values != null) {
			// item_t stays a float so rows keep fractional heights; the padding rules match the
			// vertical graph, with height in place of width.
			float item_t = (float)height / values.length;
			int item_s = (values.length == 1) ? 0 : (int) (item_t*0.1);
			int bar_t = (int)((item_t - item_s*2) / values[0].length);
			int bar_s = (int)(bar_t *0.3);
			int bar_h = bar_t - bar_s*2;
			double x_diff = (double)width/ (max-min); 
			paint.setStyle(Style.FILL);
			int x1, y1, x2, y2;
			paint.setTextAlign(Align.LEFT);

			for (int i = 0; i < values.length; i++) {
				// x1 starts at the end of the category's first bar, or at the left axis when that
				// value is negative; y1 starts at that bar's vertical centre.
				x1 = (values[i][0] < 0) ? left + 1: (int)((values[i][0]-min)*x_diff) + left + 1;
				
				y1 = (int)(i*item_t + bar_s + top + item_s + bar_h/2);
				for (int j = 0; j < values[i].length; j++) {
						GradientDrawable grad;
						if (bar_clrs != null) {
							paint.setColor(bar_clrs[j]);
							int r = Color.red(bar_clrs[j]) - 60;
							if (r < 0) r = 0;
							int g = Color.green(bar_clrs[j])  - 60;
							if (g < 0) g = 0;
							int b = Color.blue(bar_clrs[j]) - 60;
							if (b < 0) b = 0;
							int clr = Color.argb(255, r, g, b);
							grad = new GradientDrawable(Orientation.TOP_BOTTOM, 
								new int[] {clr, bar_clrs[j], clr});
						}
						else grad = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFC9600, 0xFFFFFF00, 0xFFFC9600});
						
						int l = left + 1;
						int t = (int)(i*item_t + bar_t*j + bar_s + top + item_s);
						int r = (int)((values[i][j]-min)*x_diff) + left + 1;
						int b = t+bar_h;
						
						if (show_bar) {
							Rect rc = new Rect(l, t, r, b);
							grad.setBounds(l, t, r, b);
							grad.draw(canvas);
							if (sel == j)  {
								paint.setColor(Color.GRAY);
								paint.setStyle(Style.STROKE);
								canvas.drawRect(rc, paint);
								paint.setStyle(Style.FILL);
								paint.setTypeface(Typeface.DEFAULT_BOLD);
							} else {
								paint.setTypeface(Typeface.DEFAULT);
							}
						}
						x2 = r; y2 = t + bar_h/2; 
						if (show_line) {
							paint.setStrokeWidth(line_2);
							paint.setColor(Color.GRAY);
							canvas.drawLine(x1, y1, x2, y2, paint);
						}
						x1 = x2; y1 = y2;  
						if (show_value) {
							paint.setColor(text_color);
							String txt = String.format(format, values[i][j]);
							// Values print starting at the bar's end, one text size below the
							// bar's centre line.
							canvas.drawText(txt, x2, y2 + this.txt_sz, paint);
						} 
				}
				if (values.length > 1) {
					paint.setColor(Color.GRAY);
					paint.setStrokeWidth(line_1);
					// Row separators run along the top of each row, from 20 px left of the axis to
					// the right edge.
					canvas.drawLine(left-20, top + i * item_t, w, top + i * item_t, paint);
				}
			}
		}
		
		if (labels != null) {
			paint.setTypeface(Typeface.DEFAULT);
			paint.setColor(text_color);
			int category_h = height / labels.length;
			int dh = category_h / 2;
			paint.setTextAlign(Align.RIGHT);
			for (int i = 0; i < labels.length; i++) { 
				int x = left - lew;
				// Baseline at the middle of slot i: height 300 and three labels give y = 50, 150
				// and 250 before top is added.
				int y = (i+1) * category_h - dh;
				if (sel == i) paint.setTypeface(Typeface.DEFAULT_BOLD);
				else paint.setTypeface(Typeface.DEFAULT);
							
				if (labels[i] == null || labels[i].length() <= 0) continue;
				String[] marr = labels[i].split("\r\n");
				for (String m : marr) {
					canvas.drawText(m, x, y + top, paint);
					y = (int)(y + txt_sz);
				}
			}
		}
	}
	
	void drawBackground(Canvas canvas) {
		Paint paint = new Paint();
		int line_1 = (int)(1*Resolution.scaledDensity);
		paint.setStrokeWidth(line_1);
		// Inset by the line width so the black border stroke stays inside the view.
		Rect rc = new Rect(0, 0, getWidth() - line_1, getHeight() - line_1);
		paint.setColor(back_clr);
		canvas.drawRect(rc, paint);
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(rc, paint);
		paint.setStyle(Style.FILL);
	}
	
	public void drawGraph(Canvas canvas, int w, int h, float txt_sz) {  
		int height = h - bottom - top;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(txt_sz);
				
		// A back_clr of 0 (transparent) skips the background. Any other value fills it in that
		// colour.
		if (back_clr != 0) {
			drawBackground(canvas);	
		}
		
		if (type == GraphType.Vertical)
			drawVerticalGraph(canvas, w, h, txt_sz);
		else 
			drawHorizontalGraph(canvas, w, h, txt_sz);
		
		// Axes are drawn after the graph so they cover bar ends and band edges along the left edge
		// and the baseline.
		int line_2 = (int)(2*Resolution.scaledDensity);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(line_2);
		canvas.drawLine(left, 0, left, top + height, paint);
		canvas.drawLine(left, top + height, w, top + height, paint);

		paint.setColor(text_color);
		paint.setTextAlign(Align.CENTER);	
		// Unit text is centred in the left margin, with its baseline one text size from the top so
		// it stays visible.
		canvas.drawText(unit, left/2, txt_sz, paint);
	}
	 
	protected void onDraw(Canvas canvas) {
		drawGraph(canvas, getWidth(), getHeight(), txt_sz);
	}
	
	public void setSel(int sel) {
		this.sel = sel;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setBarColor(int[] clrs) {
		bar_clrs = clrs;
	}
	
	public void setXlabels(String[] labels) {
		this.labels = labels;
	}

	public void setValues(double[][] values) {
		this.values= values;
	}
	
	public void setStdRange(double[][] range) {
		std_range = range;
	}
	
	public void setMaxY(double max) {
		maxY = max;
	}
	
	public void setMinY(float min) {
		minY = min;
	}
	
	/**
	 * Largest entry over all rows; needs values non-null and returns Integer.MIN_VALUE when every
	 * row is empty.
	 */
	private double getMax() {
		double max = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values[i].length; j++) {
				if (values[i][j] > max) max = values[i][j];
			}
		}
		return max;
	}

	/**
	 * Smallest entry over all rows; needs values non-null and returns Integer.MAX_VALUE when every
	 * row is empty.
	 */
	private double getMin() {
		double min = Integer.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values[i].length; j++) {
				if (values[i][j] < min) min = values[i][j];
			}
		}
		return min;
	}
	
	public int getTopSpace() {
		return top;
	}

	public int getLeftSpace() {
		return left;
	}
	
	public int getBottomSpace() {
		return bottom;
	}

	public int getRightSpace() {
		return right;
	}
	
	public int getCategoryCount() {
		// Number of categories; requires values to be set.
		return values.length;
	}
	
}
