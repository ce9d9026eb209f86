/*
 * Checks Main's -T self-test and its help output, the even-odd containment of Polygon on a concave
 * U, and Area's floor check.
 */
package com.zenrera.indorroute.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrera.indorroute.l2.Polygon.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class TestModeTest {

	@Test
	public void testModeFindsThePointInsideTheOutline() {
		List<String> log = TestSupport.captureLog(Main.class, () -> Main.main(new String[] { "-T" }));
		assertTrue(log.toString(), log.contains("Polygon Contains: true"));
		assertTrue(log.toString(), log.contains("Area Contains: true"));
	}

	@Test
	public void missingKeystorePrintsTheHelp() {
		PrintStream out = System.out;
		ByteArrayOutputStream help = new ByteArrayOutputStream();
		System.setOut(new PrintStream(help));
		try {
			// A keystore that does not exist makes Main print the option help to stdout.
			Main.main(new String[] { "-a", "nosuch.p12" });
		} finally {
			System.setOut(out);
		}
		assertTrue(help.toString(), help.toString().contains("-a <arg>"));
	}

	/** A U: two arms on floor 1 with a bay between them, from y 10 up. */
	private static Polygon u() {
		Polygon.Builder builder = Polygon.Builder();
		// The closing vertex repeats the first, so nine vertices give eight sides.
		int[][] vertexes = { { 0, 0 }, { 30, 0 }, { 30, 30 }, { 20, 30 }, { 20, 10 }, { 10, 10 }, { 10, 30 }, { 0, 30 }, { 0, 0 } };
		for (int[] v : vertexes) {
			builder.addVertex(new IRPoint(v[0], v[1], 1));
		}
		return builder.build();
	}

	@Test
	public void containmentFollowsTheOutline() {
		Polygon shape = u();
		// The +x ray from (5, 20) crosses sides at x 10, 20 and 30: odd, so inside.
		assertTrue(shape.contains(new IRPoint(5, 20, 1)));
		assertTrue(shape.contains(new IRPoint(15, 5, 1)));
		// From (15, 20) it crosses only at x 20 and 30: even, so outside.
		assertFalse("inside the concave bay", shape.contains(new IRPoint(15, 20, 1)));
		assertFalse("outside the outline", shape.contains(new IRPoint(40, 5, 1)));
		assertFalse("beside the outline", shape.contains(new IRPoint(-1, 20, 1)));
		assertEquals("the repeated last vertex adds no side", 8, shape.getSides().size());
	}

	@Test
	public void areaHoldsOnlyPointsOfItsFloor() {
		Area area = new Area(1, 2, u());
		// A z of 2.7 is accepted and 1 refused, though the U's vertices carry z 1, so the floor
		// comes from the Area rather than the outline.
		assertTrue(area.isInside(new IRPoint(5, 20, 2.7)));
		assertFalse(area.isInside(new IRPoint(5, 20, 1)));
		assertFalse(area.isInside(new IRPoint(15, 20, 2)));
	}
}
