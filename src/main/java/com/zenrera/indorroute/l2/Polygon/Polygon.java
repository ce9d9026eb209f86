package com.zenrera.indorroute.l2.Polygon;

import com.zenrera.indorroute.l2.IRPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * An outline in x and y; the floor (z) is left to the caller.
 */
public class Polygon {
	private final List<Line> sides;

	private Polygon(List<Line> sides) {
		this.sides = sides;
	}

	public static Builder Builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<IRPoint> vertexes = new ArrayList<IRPoint>();

		public void addVertex(IRPoint point) {
			vertexes.add(point);
		}

		public int vertexSize() {
			return vertexes.size();
		}

		/**
		 * The last vertex is joined to the first; when it repeats the first, that empty side is
		 * left out.
		 */
		public Polygon build() {
			List<Line> sides = new ArrayList<Line>();
			// With 0 or 1 vertexes there are no sides. With 2 there are two sides, back and forth,
			// so contains always toggles twice and gives false.
			for (int i = 0; i < vertexes.size(); i++) {
				IRPoint start = vertexes.get(i);
				IRPoint end = vertexes.get((i + 1) % vertexes.size());
				// Only an exact repeat in x and y is dropped. A closing vertex equal to the first
				// adds no eighth-plus-one side.
				if (start.x != end.x || start.y != end.y) {
					sides.add(new Line(start, end));
				}
			}
			return new Polygon(sides);
		}
	}

	/**
	 * Even-odd rule: a ray from the point towards +x crosses the outline an odd number of times
	 * when the point is inside.
	 */
	public boolean contains(IRPoint point) {
		boolean inside = false;
		for (Line side : sides) {
			// One end is strictly above y and the other not, so a vertex on the ray counts once
			// and end.y - start.y is never 0. In the U, (15,20) crosses x=20 and x=30: two
			// crossings, so it is outside.
			if ((side.start.y > point.y) != (side.end.y > point.y)
					&& point.x < side.start.x + (point.y - side.start.y) * (side.end.x - side.start.x) / (side.end.y - side.start.y)) {
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * This is the list itself: changing it changes what contains sees.
	 */
	public List<Line> getSides() {
		return sides;
	}
}
