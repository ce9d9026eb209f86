package com.zenrera.indorroute.l2;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * What the tests share: the database of db.properties (as -c reads it), objects made from
 * object.sql, and the log of a run.
 */
class TestSupport {

	static {
		// DbConfig is filled before any connection, whichever test class loads TestSupport first.
		Main.read_database_properties("db.properties");
	}

	/** Runs the statements on the database, "" for none. */
	static void sql(String db, String... statements) throws SQLException {
		// Each call opens its own connection. The statements run in order, and the first failure
		// throws and skips the rest.
		try (Connection con = DriverManager.getConnection(DbConfig.ObjectsLocationBaseUrl + db, DbConfig.dbUser, DbConfig.dbPassword);
				Statement st = con.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** Each row of the query as its columns joined by " ". */
	static List<String> rows(String db, String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection con = DriverManager.getConnection(DbConfig.ObjectsLocationBaseUrl + db, DbConfig.dbUser, DbConfig.dbPassword);
				ResultSet rs = con.createStatement().executeQuery(query)) {
			while (rs.next()) {
				// The first column must not be NULL, because new StringBuilder(null) throws. A
				// NULL in a later column appends "null".
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(' ').append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** A new object database loaded from object.sql, and the object's row in IndoorRouteBase. */
	static void createObject(String objectID, int pushesEnabled) throws Exception {
		// Dropping first keeps a leftover from an aborted run from failing CREATE DATABASE.
		dropObject(objectID);
		sql("", "CREATE DATABASE " + objectID);
		try (InputStream in = Main.class.getResourceAsStream("/object.sql")) {
			// object.sql must end each statement with ";" and a newline. A ";" inside a line does
			// not split the text.
			for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\n")) {
				// Pieces holding only "--" comment lines or blanks are skipped.
				if (!statement.replaceAll("(?m)^--.*$", "").isBlank()) {
					sql(objectID, statement);
				}
			}
		}
		sql("IndoorRouteBase", "INSERT IGNORE INTO ObjectGroups (ID, android_package) VALUES (1, 'com.example.indoor')",
				"INSERT INTO ObjectsLocation (ObjectID, group_id, pushes_enabled) VALUES ('" + objectID + "', 1, " + pushesEnabled + ")");
	}

	static void dropObject(String objectID) throws SQLException {
		sql("", "DROP DATABASE IF EXISTS " + objectID);
		sql("IndoorRouteBase", "DELETE FROM ObjectsLocation WHERE ObjectID = '" + objectID + "'");
	}

	static int freePort() throws IOException {
		// The socket is closed before returning, so the port is known to be free only at that
		// moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The messages that the logger of the class logs while the job runs. */
	static List<String> captureLog(Class<?> loggerClass, Runnable job) {
		// Synchronized, since the job may log from worker threads.
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				// This is the raw message, with no parameters filled in. Only records the logger
				// lets through arrive, INFO and above with default settings.
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(loggerClass.getName());
		logger.addHandler(handler);
		try {
			job.run();
		} finally {
			// Removed in finally so that later runs do not feed this list.
			logger.removeHandler(handler);
		}
		return messages;
	}
}
