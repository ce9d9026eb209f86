/*
 * Pairs an id and a level z with a polygon and tests whether a point lies inside it on the same
 * level.
 */
package com.zenrera.indorroute.l2;

import com.zenrera.indorroute.l2.Polygon.Polygon;

public class Area {
	public final long id;
	public final int z;
	public final Polygon shape;
	
	public Area(long id, int z, Polygon shape){
        this.id = id;
        this.z = z;
        this.shape = shape;
	}


	boolean isInside(IRPoint point){
		if(z != (int) point.z){
			return false;
		}

		return shape.contains(point);
	}

}
