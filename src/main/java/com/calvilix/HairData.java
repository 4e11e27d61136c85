/*
 * Holds one measured line: two endpoints, a center point and a length, where len -1 makes
 * HairLenView hide the line. The copy constructors build new Point objects so the copy shares none
 * with its source. setData overwrites this object's existing Points in place.
 */
package com.calvilix;

import android.graphics.Point;

class HairData {

	Point p1;
	Point p2;
	Point center;
	double len = -1;

	public HairData() {
		p1 = new Point(0, 0);
		p2 = new Point(0, 0);
		center = new Point(0, 0);
	}
	
	public HairData(int x1, int y1, int x2, int y2, int x3, int y3) {
		p1 = new Point(x1, y1);
		p2 = new Point(x2, y2);
		center = new Point(x3, y3);
	}
	
	public HairData(Point p1, Point p2, Point center, double len) {
		this.p1 = new Point(p1);
		this.p2 = new Point(p2);
		this.center = new Point(center);
		this.len = len;
	}

	public HairData(HairData data) {
		p1 = new Point(data.p1.x, data.p1.y);
		p2 = new Point(data.p2.x, data.p2.y);
		center = new Point(data.center.x, data.center.y);
		len = data.len;
	}
	
	public void setData(HairData data) {
		p1.set(data.p1.x, data.p1.y);
		p2.set(data.p2.x, data.p2.y);
		center.set(data.center.x, data.center.y);
		len = data.len;
	}
}
