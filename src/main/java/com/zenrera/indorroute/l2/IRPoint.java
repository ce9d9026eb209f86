package com.zenrera.indorroute.l2;

/**
 * A position in plan coordinates; z is the floor.
 */
public class IRPoint {
	public double x;
	public double y;
	/**
	 * Polygon ignores z and works in x and y only.
	 */
	public double z;

	public IRPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
