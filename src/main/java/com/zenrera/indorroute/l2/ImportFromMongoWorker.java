/*
 * Copies station-position records from the MongoDB collection "StationStat" into the MySQL table
 * WifiStationMonitoring, and adds an AreaStatTemp row for each area whose polygon contains a
 * record's point. The constructor opens a Mongo client on localhost at Config.mongoDbPort, using
 * the database named by objectID. Each run reconnects if needed and loads the areas once. It then
 * reads the newest stored SERVER_TIME and streams only newer documents, sending upserts in
 * batches. The early returns and the final block of run each release the semaphore, and close
 * drops the Mongo client so a later run can reopen it.
 */
package com.zenrera.indorroute.l2;

import com.zenrera.indorroute.l2.Polygon.Polygon;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

public class ImportFromMongoWorker extends AbstractObjectWorker {
	Logger lgr = Logger.getLogger("ImportFromMongoWorker");
	/**
	 * Indexes into statements, which hold the prepared forms of sqls in the same order.
	 */
	final int idx_wif = 0;
	final int idx_max = 1;
	final int idx_areas = 2;
	final int idx_areas_stat = 3;
	/**
	 * Order must match idx_wif, idx_max, idx_areas and idx_areas_stat. Timestamps are epoch
	 * milliseconds: STAT_HOUR is FLOOR(tm/3600000), so tm = 7200000 gives hour 2, and dates use
	 * FROM_UNIXTIME(tm/1000).
	 */
	private static String[] sqls = {
		"INSERT INTO WifiStationMonitoring" +
				" (MAC, X, Y, Z, R, QUALITY, ACCURATE, SERVER_TIME, FIRST_TIME," +
				" STAT_HOUR, STAT_DATE)" +
		" VALUES (?,?,?,?,?, 4, 1, ?, ?, FLOOR(?/3600000), FROM_UNIXTIME(?/1000))" +
				" ON DUPLICATE KEY UPDATE " +
				"X=VALUES(X), Y=VALUES(Y), Z=VALUES(Z), R=VALUES(R), SERVER_TIME=VALUES(SERVER_TIME)",
		"SELECT max(server_time) from WifiStationMonitoring",
		"SELECT t.id, t.z, AsText(t.Poly) AS Poly FROM Areas as t " +
				" WHERE isFrontier = 0 and isPointArea = 0",
		"INSERT IGNORE INTO AreaStatTemp (mac, time, area_id, stat_date) VALUES " +
				"(?, FROM_UNIXTIME(?/1000),?, FROM_UNIXTIME(?/1000))"
	};
	/**
	 * Area cache filled by updateAreas and reused across runs for as long as it is non-empty.
	 */
	LinkedList<Area> areas = null;
	MongoClient mongoClient = null;
	MongoDatabase mongoDatabase = null;
	MongoCollection<Document> collection = null;
	public ImportFromMongoWorker(String objectID, Semaphore semaphore) {
		super(objectID, semaphore, sqls);
		connectToMongo();
	}

	@Override
	public void close() {
		super.close();
		if (mongoClient != null) {
		mongoClient.close();
			mongoClient = null;
			mongoDatabase = null;
		}
	}

	@Override
	protected void makeDbConnection() {
		super.makeDbConnection();
	}

	@Override
	public boolean isHasConnection() {
		// Both the SQL connection from the superclass and the Mongo database are required.
		return super.isHasConnection() && mongoDatabase != null;
	}

	private void connectToMongo() {
		// Does nothing when the port is 0 or less or a database is already open; with no port,
		// mongoDatabase stays null and run returns early. On failure both handles are reset, so
		// the next run retries.
		try {
			if (Config.mongoDbPort > 0 && mongoDatabase == null) {
				mongoClient = new MongoClient("localhost", Config.mongoDbPort);
				mongoDatabase = mongoClient.getDatabase(objectID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lgr.log(Level.SEVERE, "Error: MongoDb not found for object '" + objectID + "'");
			if (mongoClient != null) {
				mongoClient.close();
			}
			mongoDatabase = null;
			mongoClient = null;
		}
	}

	String sqlEnd = " ON DUPLICATE KEY UPDATE " +
			"X=VALUES(X), Y=VALUES(Y), Z=VALUES(Z), R=VALUES(R), SERVER_TIME=VALUES(SERVER_TIME)";
	StringBuilder createBuilder() {
		return new StringBuilder(
				"INSERT INTO WifiStationMonitoring" +
						" (MAC, X, Y, Z, R, QUALITY, ACCURATE, SERVER_TIME, FIRST_TIME, STAT_HOUR, STAT_DATE) VALUES ");
	}

	// second hex digit of MACs with the locally administered bit set (randomized addresses)
	static final HashSet<String> localIOSMacs = new HashSet<String>(4);
	static {
		localIOSMacs.add("2");
		localIOSMacs.add("6");
		localIOSMacs.add("A");
		localIOSMacs.add("E");
		localIOSMacs.add("a");
		localIOSMacs.add("e");
	}
	@Override
	public void run() {
		connectToMongo();
		if (!isHasConnection()) {
			lgr.log(Level.SEVERE, "ImportFromMongoWorker Restore connection! ");
			makeDbConnection();
		}
		if (!isHasConnection() || statements == null) {
			semaphore.release();
			return;
		}
		if (statements == null || statements.length < 2 || statements[idx_wif] == null) {
			semaphore.release();
			lgr.log(Level.SEVERE, "Error: empty statements!!!");
			return;
		}
		if (mongoDatabase == null) {
			semaphore.release();
			lgr.log(Level.SEVERE, "Error: mongo connection is null!!!");
			return;
		}

		updateAreas();

		lgr.log(Level.SEVERE, "MonoDB preget collection");
		collection = mongoDatabase.getCollection("StationStat");
		long stime = System.currentTimeMillis();
		// Stays 0 if the query fails or the table is empty (JDBC getLong returns 0 for SQL NULL),
		// in which case every document is fetched.
		long max = 0;
		ResultSet rs = null;
		try {
			rs = statements[idx_max].executeQuery();
			if (rs.next()) {
				max = rs.getLong(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Strictly greater than: with max = 7200000, a document with tm = 7200000 is treated as
		// already stored and skipped.
		BasicDBObject query = new BasicDBObject("tm", new BasicDBObject("$gt", max));
		MongoCursor<Document> cursor = null;
		try {
			cursor = collection.find(query).iterator();
			// Counts the whole collection, not just the filtered documents; it is used only for
			// progress logs and the early stop below.
			long maxcnt = collection.count();
			int i = 0;
			int cnt = 0;
			int area_cnt = 0;
			createBuilder();
			while (cursor.hasNext()) {

				Document doc = cursor.next();
				// These unbox Integer values, so a document missing a field throws and the generic
				// catch ends the run. getLong casts, so tm must be stored as a 64-bit integer.
				int x = doc.getInteger("x");
				int y = doc.getInteger("y");
				int z = doc.getInteger("z");
				int r = doc.getInteger("r");
				String mac = doc.getString("mac");
				long tm = doc.getLong("tm");

				// Skipped records are not counted in cnt or i. A MAC shorter than two characters
				// makes substring throw.
				String macDigit = mac.substring(1, 2);
				if (localIOSMacs.contains(macDigit)) {
					continue;
				}

				statements[idx_wif].setString(1, mac);
				statements[idx_wif].setInt(2, x);
				statements[idx_wif].setInt(3, y);
				statements[idx_wif].setInt(4, z);
				statements[idx_wif].setInt(5, r);
				// Parameters 6 to 9 are SERVER_TIME, FIRST_TIME, STAT_HOUR and STAT_DATE, all
				// taken from tm. On a duplicate key, only position, R and SERVER_TIME change, so
				// FIRST_TIME keeps its first value.
				statements[idx_wif].setLong(6, tm);
				statements[idx_wif].setLong(7, tm);
				statements[idx_wif].setLong(8, tm);
				statements[idx_wif].setLong(9, tm);
				statements[idx_wif].addBatch();

				// The shared point is reused for every record instead of allocating one each time.
				point.x = x;
				point.y = y;
				point.z = z;
				// A point inside several areas yields one AreaStatTemp row per area; INSERT IGNORE
				// drops rows that repeat a key.
				for(Area area: areas) {
					if (area.isInside(point)) {
						area_cnt++;
						statements[idx_areas_stat].setString(1, mac);
						statements[idx_areas_stat].setLong(2, tm);
						statements[idx_areas_stat].setLong(3, area.id);
						statements[idx_areas_stat].setLong(4, tm);
						statements[idx_areas_stat].addBatch();
					}
				}

				i++;
				cnt++;
				// Every 10000 counted records, both batches are sent, which bounds the memory the
				// batches hold.
				if (i % 10000 == 0) {
					lgr.info("Fetched " + cnt + " of " + maxcnt + " stat records in " +
							(System.currentTimeMillis() - stime) +
							" msec using maxtime = " + max);
					statements[idx_wif].executeBatch();
					statements[idx_areas_stat].executeBatch();
					i = 0;
					area_cnt = 0;
				}
				// Stops once cnt reaches the total collection size from count, even if the cursor
				// has more.
				if (maxcnt == cnt) {
					break;
				}
			}

			lgr.info("Fetched " + cnt + " of " + maxcnt + " stat records in " +
					(System.currentTimeMillis() - stime) +
					" msec using maxtime = " + max);
			// Sends the records left over after the last full block of 10000.
			if (i > 0) {
				statements[idx_wif].executeBatch();
			}
			lgr.info("Commited " + cnt + " of " + maxcnt + " stat records in " +
					(System.currentTimeMillis() - stime) +
					" msec using maxtime = " + max);

			if (area_cnt > 0) {
				statements[idx_areas_stat].executeBatch();
			}
			lgr.info("Commited " + area_cnt + " of " + maxcnt + " AreasStat records in " +
					(System.currentTimeMillis() - stime) + " msec");


		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			semaphore.release();
		}

	}

	/**
	 * Scratch point rewritten for each record in run before the area checks.
	 */
	IRPoint point = new IRPoint(0.0, 0.0, 0.0);
	private final String polyPrefix = "POLYGON((";
	/**
	 * Parses WKT text of the form "POLYGON((x y,x y,...))" by stripping the prefix and the
	 * trailing "))". For example, "POLYGON((0 0,10 0,10 10))" gives three vertices at the row's z.
	 * Rows with fewer than three points are skipped. An area is kept only if every point parsed:
	 * "10.5 3" fails Integer.valueOf, so vertexSize falls short and the area is dropped. The
	 * method returns at once if areas are already loaded, so later edits to Areas are not picked
	 * up.
	 */
	private void updateAreas() {
		if (areas != null && areas.size() > 0) {
			return;
		}
		areas = new LinkedList<Area>();
		try {
			ResultSet rs = statements[idx_areas].executeQuery();
			while(rs.next()) {
				long id = rs.getLong(1);
				int z = rs.getInt(2);
				String poly = rs.getString(3);
				if (poly == null || !poly.startsWith(polyPrefix)) continue;
				String polyBody = poly.substring(polyPrefix.length(), poly.length() - 2);
				lgr.log(Level.SEVERE, "got area id = " + id + " polygon = '" + polyBody + "'");
				String[] pt = polyBody.split(",");
				if (pt.length < 3) {
					lgr.log(Level.SEVERE, "got area id = " + id + " has wrong polygon size = " + pt.length + "('" + poly + "')");
					continue;
				}
				Polygon.Builder builder = Polygon.Builder();
				for ( int i = 0; i < pt.length; i++ ) {
					String[] coords = pt[i].split(" ");
					if (coords.length != 2) {
						lgr.log(Level.SEVERE, "got area id = " + id + " has wrong polygon point = " + pt[i] + "('" + poly + "')");
					} else {
						try {
							int x = Integer.valueOf(coords[0]);
							int y = Integer.valueOf(coords[1]);
							builder.addVertex(new IRPoint(x, y, z));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (builder.vertexSize() == pt.length) {
					areas.add(new Area(id, z, builder.build()));
				}
			}
			rs.close();
			lgr.log(Level.SEVERE, "++++++ Parsed " + areas.size() + " areas");
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
