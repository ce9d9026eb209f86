/*
 * Runs ObjectStatisticsManager and ObjectsStatisticsWorker against one object database, checking
 * the tables a first cycle fills from AreaStatTemp and WifiStationMonitoring, and how the jobs
 * behave when their MySQL connection is lost or points elsewhere. Tests that change DbConfig
 * reload db.properties in a finally block, and the object is dropped after each test.
 */
package com.zenrera.indorroute.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ObjectStatisticsTest {
	static final String OBJECT = "test_stat";
	static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";

	@After
	public void drop() throws Exception {
		TestSupport.dropObject(OBJECT);
	}

	@Test
	public void firstCycleFillsEveryStatistic() throws Exception {
		TestSupport.createObject(OBJECT, 0);
		String day = "current_date()";
		// All rows fall on today: A is in area 1 at 10:05 and 10:20 and in area 2 at 11:10; B is
		// in area 2 at 10:30, area 1 at 11:40 and area 2 at 11:50.
		TestSupport.sql(OBJECT, "INSERT INTO AreaStatTemp VALUES "
				+ "('" + A + "', concat(" + day + ", ' 10:05'), 1, " + day + "), ('" + A + "', concat(" + day + ", ' 10:20'), 1, " + day + "), "
				+ "('" + A + "', concat(" + day + ", ' 11:10'), 2, " + day + "), ('" + B + "', concat(" + day + ", ' 10:30'), 2, " + day + "), "
				+ "('" + B + "', concat(" + day + ", ' 11:40'), 1, " + day + "), ('" + B + "', concat(" + day + ", ' 11:50'), 2, " + day + ")",
				"INSERT INTO WifiStationMonitoring VALUES ('" + A + "', 1, 2, 1, 3, 4, 1, 5, 5, 7, " + day + "), "
				+ "('" + B + "', 1, 2, 1, 3, 4, 1, 6, 6, 7, " + day + "), ('00:11:22:33:44:03', 1, 2, 1, 3, 4, 0, 7, 7, 7, " + day + ")");

		ObjectStatisticsManager manager = new ObjectStatisticsManager();
		List<String> log = TestSupport.captureLog(PushesWorker.class, manager::runInCycle);
		manager.stopWorker();
		manager.cleanup();

		// Nothing may be logged by PushesWorker's logger during the cycle.
		assertEquals(Arrays.asList(), log);
		assertEquals(Arrays.asList(), TestSupport.rows(OBJECT, "SELECT * FROM AreaStatTemp"));
		assertEquals(Arrays.asList("10 1 " + A + " 2", "10 2 " + B + " 1", "11 1 " + B + " 1", "11 2 " + A + " 1", "11 2 " + B + " 1"),
				TestSupport.rows(OBJECT, "SELECT stat_hour, area_id, mac, count FROM AreaStat ORDER BY stat_hour, area_id, mac"));
		// Session length runs from first to last record in seconds: A from 10:05 to 11:10 gives
		// 3900, B from 10:30 to 11:50 gives 4800.
		assertEquals(Arrays.asList(A + " 3900", B + " 4800"), TestSupport.rows(OBJECT, "SELECT mac, length FROM Sessions ORDER BY mac"));
		// Two visitors, although WifiStationMonitoring holds three macs.
		assertEquals(Arrays.asList("2"), TestSupport.rows(OBJECT, "SELECT visitors FROM day_statistic WHERE stat_date = current_date()"));
		assertEquals(Arrays.asList("7 2 1"), TestSupport.rows(OBJECT, "SELECT * FROM hour_statistic"));
		assertEquals(Arrays.asList("1 2", "2 2"), TestSupport.rows(OBJECT, "SELECT area_id, visitors FROM AreaDailyStat ORDER BY area_id"));
		assertEquals(Arrays.asList("1 1", "2 1", "1 1", "2 2"),
				TestSupport.rows(OBJECT, "SELECT area_id, visitors FROM AreaHourStat ORDER BY stat_hour, area_id"));
		// A's two area-1 records, 15 minutes apart, give 900; B's area-2 records at 10:30 and
		// 11:50, with an area-1 record between them, give 0.
		assertEquals(Arrays.asList(A + " 1 900", A + " 2 0", B + " 1 0", B + " 2 0"),
				TestSupport.rows(OBJECT, "SELECT mac, area_id, length FROM AreaSessions ORDER BY mac, area_id"));
		assertEquals(Arrays.asList(A + " 1", B + " 1"), TestSupport.rows(OBJECT, "SELECT * FROM MacRetention ORDER BY mac"));
		assertEquals(Arrays.asList("1", "1"), TestSupport.rows(OBJECT, "SELECT datediff(max_date, min_date) + 1 FROM MacLog"));
		assertEquals(4, TestSupport.rows(OBJECT, "SELECT * FROM MacAreaRetention WHERE cnt = 1").size());
		assertEquals(Arrays.asList("1 2 2 2", "2 1 2 2"),
				TestSupport.rows(OBJECT, "SELECT a_area_id, b_area_id, `intersect`, visitors FROM AreasIntersect ORDER BY a_area_id"));
	}

	/** The manager's connection is killed: the next cycle reconnects and finds the new object. */
	@Test
	public void managerReconnectsAfterItsConnectionDrops() throws Exception {
		ObjectStatisticsManager manager = new ObjectStatisticsManager();
		manager.runInCycle();
		// KILL on the server drops the manager's connection under it, by the id of the MySQL
		// driver connection.
		TestSupport.sql("", "KILL " + ((com.mysql.jdbc.MySQLConnection) manager.con).getId());
		// The object exists only after the first cycle, so finding it in dbConnectionsCache shows
		// the second cycle reached the server again.
		TestSupport.createObject(OBJECT, 0);
		manager.runInCycle();
		manager.stopWorker();
		manager.cleanup();
		assertTrue(manager.dbConnectionsCache.containsKey(OBJECT));
	}

	/** A statement fails with a lost connection and the server refuses a new one: the run ends and releases its manager. */
	@Test(timeout = 10000)
	public void runEndsWhenTheLostConnectionCannotBeReopened() throws Exception {
		TestSupport.createObject(OBJECT, 0);
		// The replaced procedure fails with SQLSTATE 08S01, a connection error, as a lost
		// connection would.
		TestSupport.sql(OBJECT, "DROP PROCEDURE cleanup_stat_temp", "CREATE PROCEDURE cleanup_stat_temp() SIGNAL SQLSTATE '08S01'");
		Semaphore done = new Semaphore();
		ObjectsStatisticsWorker worker = new ObjectsStatisticsWorker(OBJECT, done);
		// A wrong password makes the new connection fail; the test passes only if run returns and
		// done can then be acquired within the timeout.
		DbConfig.dbPassword = "wrong";
		try {
			worker.run();
		} finally {
			Main.read_database_properties("db.properties");
		}
		done.acquire();
	}

	@Test
	public void managersConnectToTheUrlOfTheConfigFile() throws Exception {
		Main.read_database_properties("db.properties");
		File config = File.createTempFile("dbconfig", ".properties");
		// Nothing is expected to answer at port 1 of localhost, so the manager ends up with a null
		// connection.
		Files.write(config.toPath(), Arrays.asList("url=jdbc:mysql://localhost:1/", "username=" + DbConfig.dbUser, "password=" + DbConfig.dbPassword));
		try {
			Main.read_database_properties(config.getPath());
			assertNull(new ObjectStatisticsManager().con);
		} finally {
			Main.read_database_properties("db.properties");
		}
		assertNotNull(new ObjectStatisticsManager().con);
	}
}
