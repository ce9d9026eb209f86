/*
 * Checks the jobs that copy station documents from MongoDB into an object's MySQL tables:
 * recalculation through Main's -r option and the ImportFromMongoManager cycle. Each test starts a
 * MongoServer on a free port, loaded by MongoStandIn from a temporary file of JSON lines, and a
 * fresh object with three areas on floor 1; teardown stops the server and drops the object.
 */
package com.zenrera.indorroute.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MongoStandIn;

public class MongoJobsTest {
	static final String OBJECT = "test_mongo";
	static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", RANDOM = "0A:11:22:33:44:03";
	/**
	 * Base time in milliseconds; the documents sit 0, 1, 2, 3 and 100 minutes after it.
	 */
	static final long T = 1797033600000L;
	MongoServer mongo;
	int port;

	private static String doc(int x, String mac, long tm) {
		return "{\"x\": " + x + ", \"y\": 50, \"z\": 1, \"r\": 3, \"mac\": \"" + mac + "\", \"tm\": " + tm + "}";
	}

	/**
	 * Two overlapping areas, 0..100 and 50..150 in x, and one without a polygon, in a table that
	 * allows it; B's last document is out of the range T..T+3600000.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.createObject(OBJECT, 0);
		// Poly is made nullable so that area 3 can have no outline; no document is expected in it.
		TestSupport.sql(OBJECT, "ALTER TABLE Areas MODIFY Poly polygon NULL", "INSERT INTO Areas (id, z, Poly) VALUES "
				+ "(1, 1, GeomFromText('POLYGON((0 0,100 0,100 100,0 100,0 0))')), (2, 1, GeomFromText('POLYGON((50 0,150 0,150 100,50 100,50 0))')), (3, 1, NULL)");
		File feed = File.createTempFile("StationStat", ".json");
		// x picks the areas: 75 lies in both 1 and 2, 20 only in 1, 120 only in 2.
		Files.write(feed.toPath(), Arrays.asList(doc(75, A, T), doc(20, A, T + 60000), doc(120, B, T + 120000),
				doc(75, RANDOM, T + 180000), doc(75, B, T + 6000000)));
		port = TestSupport.freePort();
		mongo = MongoStandIn.start(port, OBJECT, feed.getPath());
	}

	@After
	public void tearDown() throws Exception {
		mongo.shutdownNow();
		TestSupport.dropObject(OBJECT);
	}

	private void recalculate(String option) {
		Main.main(new String[] { "-c", "db.properties", "-o", String.valueOf(port), "-r", option });
	}

	@Test
	public void recalculationFillsRawTablesForTheRangeAndMac() throws Exception {
		recalculate(OBJECT + "," + T + "," + (T + 3600000));
		// B's document at T+6000000 lies beyond the end of the range and is not copied.
		assertEquals(Arrays.asList(A + " " + T, A + " " + (T + 60000), B + " " + (T + 120000), RANDOM + " " + (T + 180000)),
				TestSupport.rows(OBJECT, "SELECT MAC, SERVER_TIME FROM WiFiRaw ORDER BY SERVER_TIME"));
		// One row per document and area containing it, by time: A at x 75 gives areas 1 and 2, A
		// at 20 gives 1, B at 120 gives 2, RANDOM at 75 gives 1 and 2.
		assertEquals(Arrays.asList(A + " 1", A + " 2", A + " 1", B + " 2", RANDOM + " 1", RANDOM + " 2"),
				TestSupport.rows(OBJECT, "SELECT mac, area_id FROM WiFiRawAreas ORDER BY server_time, area_id"));
		// Only macs seen in both areas get pairs, each stored in both orders; B, found only in
		// area 2 within the range, gets none.
		assertEquals(Arrays.asList(A + " 1 2", A + " 2 1", RANDOM + " 1 2", RANDOM + " 2 1"),
				TestSupport.rows(OBJECT, "SELECT mac, a_area_id, b_area_id FROM WiFiRawAreasIntersect ORDER BY mac, a_area_id"));

		TestSupport.sql(OBJECT, "DELETE FROM WiFiRaw");
		// Start and end of 0 with mac B bring back both of B's documents, the late one included.
		recalculate(OBJECT + ",0,0," + B);
		assertEquals(Arrays.asList(B + " " + (T + 120000), B + " " + (T + 6000000)),
				TestSupport.rows(OBJECT, "SELECT MAC, SERVER_TIME FROM WiFiRaw ORDER BY SERVER_TIME"));
	}

	@Test
	public void recalculationRefusesAnIncompleteOption() throws Exception {
		// A start without an end, or a non-numeric end, must each log a last message ending in ")
		// incorrect" and write nothing.
		for (String option : new String[] { OBJECT + ",1", OBJECT + ",1,x" }) {
			List<String> log = TestSupport.captureLog(Main.class, () -> recalculate(option));
			assertTrue(log.toString(), log.get(log.size() - 1).endsWith(") incorrect"));
		}
		assertEquals(Arrays.asList(), TestSupport.rows(OBJECT, "SELECT * FROM WiFiRaw"));
	}

	@Test(timeout = 10000)
	public void importCopiesNewDocumentsOnce() throws Exception {
		Config.mongoDbPort = port;
		ImportFromMongoManager manager = new ImportFromMongoManager();
		manager.runInCycle();
		List<String> copied = TestSupport.rows(OBJECT, "SELECT MAC, FIRST_TIME, STAT_HOUR FROM WifiStationMonitoring ORDER BY FIRST_TIME");
		List<String> areas = TestSupport.rows(OBJECT, "SELECT mac, area_id, time FROM AreaStatTemp ORDER BY time, area_id");
		manager.runInCycle();
		manager.stopWorker();
		manager.cleanup();
		Config.mongoDbPort = 0;

		// STAT_HOUR is expected to be the time divided by 3600000; this assumes T+120000 stays in
		// T's hour and T+6000000 falls in the next.
		long hour = T / 3600000;
		assertEquals(Arrays.asList(A + " " + T + " " + hour, A + " " + (T + 60000) + " " + hour, B + " " + (T + 120000) + " " + hour,
				B + " " + (T + 6000000) + " " + (hour + 1)), copied);
		// RANDOM is left out of the import, leaving A's three and B's three area rows; the last by
		// time is B's late document in area 2.
		assertEquals(6, areas.size());
		assertTrue(areas.toString(), areas.get(5).startsWith(B + " 2 "));
		// The second cycle leaves both tables as the first left them.
		assertEquals(copied, TestSupport.rows(OBJECT, "SELECT MAC, FIRST_TIME, STAT_HOUR FROM WifiStationMonitoring ORDER BY FIRST_TIME"));
		assertEquals(areas, TestSupport.rows(OBJECT, "SELECT mac, area_id, time FROM AreaStatTemp ORDER BY time, area_id"));
	}
}
