/*
 * Runs WatchersManager cycles for one object with two monitor points and reads the mail it sends
 * through an SMTP server on a free port that requires the configured account. Two sysadmins and
 * one plain user are linked to the object. Each mailing cycle is expected to reach only the two
 * sysadmins, and only when the set of down points changes while some point is down.
 */
package com.zenrera.indorroute.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SmtpStandIn;

public class WatcherTest {
	static final String OBJECT = "test_watch";
	static final String USERS = "('admin1@test.example', 'admin2@test.example', 'guest@test.example')";
	GreenMail smtp;

	@Before
	public void setUp() throws Exception {
		TestSupport.createObject(OBJECT, 0);
		TestSupport.sql("IndoorRouteBase", "INSERT INTO IR_Users (email, role) VALUES "
				+ "('admin1@test.example', 'sysadmin'), ('admin2@test.example', 'sysadmin'), ('guest@test.example', 'user')",
				"INSERT INTO IR_UsersObjects SELECT u.id, o.id FROM IR_Users u, ObjectsLocation o WHERE u.email IN " + USERS + " AND o.ObjectID = '" + OBJECT + "'");
		// State 0 is a down point: point 1 starts down, point 2 up.
		TestSupport.sql(OBJECT, "INSERT INTO MonitorPoints (ID, IP, state, last_update) VALUES (1, '192.0.2.1', 0, now()), (2, '192.0.2.2', 1, now())");
		Config.smtpHost = "localhost";
		Config.smtpPort = TestSupport.freePort();
		Config.smtpAccount = "watcher@test.example";
		Config.smtpPassword = "secret";
		smtp = SmtpStandIn.start(Config.smtpPort, Config.smtpAccount, Config.smtpPassword);
	}

	@After
	public void tearDown() throws Exception {
		smtp.stop();
		// The LEFT JOIN also removes users that have no link rows.
		TestSupport.sql("IndoorRouteBase", "DELETE uo, u FROM IR_Users u LEFT JOIN IR_UsersObjects uo ON uo.user_id = u.id WHERE u.email IN " + USERS);
		TestSupport.dropObject(OBJECT);
	}

	/** Recipient, subject and body of each mail received since the last call, by recipient. */
	private List<String> newMails() throws Exception {
		List<String> mails = new ArrayList<String>();
		for (MimeMessage mail : smtp.getReceivedMessages()) {
			mails.add(mail.getAllRecipients()[0] + " | " + mail.getSubject() + " | " + mail.getContent());
		}
		// Purging makes the next call see only mails sent after this one.
		smtp.purgeEmailFromAllMailboxes();
		// Sorting puts admin1 before admin2 whatever the delivery order.
		Collections.sort(mails);
		return mails;
	}

	@Test
	public void changeOfDownPointsIsMailedToSysadmins() throws Exception {
		WatchersManager manager = new WatchersManager();
		manager.runInCycle();
		assertEquals("the first cycle only records the states", new ArrayList<String>(), newMails());

		// Both points are now down: the default subject and body count 2 and list both IPs.
		TestSupport.sql(OBJECT, "UPDATE MonitorPoints SET state = 0 WHERE ID = 2");
		manager.runInCycle();
		List<String> mails = newMails();
		assertEquals(mails.toString(), 2, mails.size());
		for (int i = 0; i < 2; i++) {
			assertTrue(mails.get(i), mails.get(i).startsWith("admin" + (i + 1) + "@test.example | " + OBJECT + "'s monitor points state changed | "));
			assertTrue(mails.get(i), mails.get(i).contains("<b>2</b> points of <b>" + OBJECT + "</b> are down") && mails.get(i).contains("[192.0.2.1, 192.0.2.2]"));
		}
		manager.runInCycle();
		assertEquals("no change, no mail", new ArrayList<String>(), newMails());

		TestSupport.sql(OBJECT, "INSERT INTO CONFIG VALUES ('points_down_email_body', 'Down: %d at %s'), ('points_down_email_title', 'Points down')",
				"UPDATE MonitorPoints SET state = 1 WHERE ID = 1");
		manager.runInCycle();
		mails = newMails();
		assertEquals(2, mails.size());
		assertTrue(mails.get(0), mails.get(0).matches("admin1@test.example \\| Points down \\| Down: 1 at \\[192.0.2.2\\]\\s*"));

		// All up changes the states but sends nothing.
		TestSupport.sql(OBJECT, "UPDATE MonitorPoints SET state = 1");
		manager.runInCycle();
		assertEquals("all up, no mail", new ArrayList<String>(), newMails());
		// Going down again after recovering counts as a change.
		TestSupport.sql(OBJECT, "UPDATE MonitorPoints SET state = 0 WHERE ID = 2");
		manager.runInCycle();
		manager.stopWorker();
		manager.cleanup();
		assertEquals("the point that recovered is down again", 2, newMails().size());
	}
}
