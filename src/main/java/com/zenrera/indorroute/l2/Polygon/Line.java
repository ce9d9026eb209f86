package com.zenrera.indorroute.l2.Polygon;

import com.zenrera.indorroute.l2.IRPoint;

/**
 * One side of a polygon, from start to end.
 */
public class Line {
	final IRPoint start;
	final IRPoint end;

	/**
	 * Package-private, so sides are made in this package, by Polygon.Builder.
	 */
	Line(IRPoint start, IRPoint end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return "(" + start.x + ", " + start.y + ") - (" + end.x + ", " + end.y + ")";
	}
}
