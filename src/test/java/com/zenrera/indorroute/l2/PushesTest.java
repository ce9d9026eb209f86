/*
 * Runs PushesManager cycles for one pushes-enabled object with a push valid all of today, whose
 * scope selects every device row: two iOS tokens and two Android tokens. ApnsStandIn on port 2195
 * and GcmStandIn on a free port print what reaches them, and the tests read that output from
 * System.out.
 */
package com.zenrera.indorroute.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;

import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ApnsStandIn;
import stubs.GcmStandIn;

public class PushesTest {
	static final String OBJECT = "test_push";
	/**
	 * 64 hex digits, the 32 bytes that ApnsStandIn accepts.
	 */
	static final String IOS_TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	SSLServerSocket apns;
	HttpServer gcm;

	@Before
	public void setUp() throws Exception {
		TestSupport.createObject(OBJECT, 1);
		TestSupport.sql(OBJECT, "INSERT INTO PushesPeriod VALUES (1, 0)", "INSERT INTO Scopes (ID, query) VALUES (1, 'select uuid from APNS')",
				"INSERT INTO PUSHES (text, number, scope_id, push_period, valid_from, valid_until, time_from, time_until) "
						+ "VALUES ('Sale on floor 1', 3, 1, 1, current_date(), current_date(), '00:00:00', '23:59:59')",
				"INSERT INTO APNS (id, uuid, token, OS) VALUES (1, 'u1', '" + IOS_TOKEN + "', 'IOS'), (2, 'u2', 'not-hex', 'IOS'), "
						+ "(3, 'u3', 'APA91bH_valid-token', 'A'), (4, 'u4', 'refused token!', 'A')");
		apns = ApnsStandIn.start(2195, "stubs/apns_standin.p12", "standin");
		int port = TestSupport.freePort();
		gcm = GcmStandIn.start(port, "test-key");
		// Requests and the key go to the local GCM server; the APNs keystore is the one
		// ApnsStandIn serves.
		Config.gcmUrl = "http://localhost:" + port + "/gcm/send";
		Config.gcmKey = "test-key";
		Config.iosAPNSKeyStoreFile = "stubs/apns_standin.p12";
		Config.iosAPNSKeyStoreFilePassword = "standin";
	}

	@After
	public void tearDown() throws Exception {
		apns.close();
		gcm.stop(0);
		TestSupport.dropObject(OBJECT);
		// Static settings changed by the tests go back to false, 9 and 20 for the next test.
		Config.pushesCanSendAtNight = false;
		PushesWorker.MIN_HOUR = 9;
		PushesWorker.MAX_HOUR = 20;
	}

	/** What the stand-ins print while the manager runs one cycle. */
	private static String cycle(PushesManager manager) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush makes each println reach the buffer at once; stdout is restored even when the
		// cycle throws.
		System.setOut(new PrintStream(out, true));
		try {
			manager.runInCycle();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void duePushReachesBothKindsOfDeviceOnce() throws Exception {
		// Lets the push go out at whatever hour the test runs.
		Config.pushesCanSendAtNight = true;
		PushesManager manager = new PushesManager();
		String printed = cycle(manager);
		assertTrue(printed, printed.contains("APNs " + IOS_TOKEN + " ") && printed.contains("\"alert\":\"Sale on floor 1\"") && printed.contains("\"badge\":3"));
		assertTrue(printed, printed.contains("GCM APA91bH_valid-token com.example.indoor ") && printed.contains("\"text\":\"Sale on floor 1\""));
		// Only delivered pushes are logged: device 2's token is not hex and device 4's is refused
		// by GCM.
		assertEquals(Arrays.asList("1 1", "3 1"), TestSupport.rows(OBJECT, "SELECT apn_id, push_id FROM PUSHES_LOG ORDER BY apn_id"));
		assertEquals("the refused Android token goes, the iOS token that is not hex stays",
				Arrays.asList("1", "2", "3"), TestSupport.rows(OBJECT, "SELECT id FROM APNS ORDER BY id"));

		String again = cycle(manager);
		manager.stopWorker();
		manager.cleanup();
		// The second cycle sends nothing, as the push already reached these devices.
		assertEquals("", again);
	}

	@Test
	public void nothingIsSentOutsideTheDayHours() throws Exception {
		// Both bounds are set 12 hours from now, e.g. 3 when the test runs at 15, so the current
		// hour is outside the sending hours.
		PushesWorker.MIN_HOUR = PushesWorker.MAX_HOUR = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		PushesManager manager = new PushesManager();
		String printed = cycle(manager);
		manager.stopWorker();
		manager.cleanup();
		assertEquals("", printed);
		assertEquals(Arrays.asList(), TestSupport.rows(OBJECT, "SELECT * FROM PUSHES_LOG"));
	}
}
