/*
 * Rebuilds per-day Wi-Fi position and area-visit tables in SQL from station records stored in
 * MongoDB. Each run loads the polygon areas from SQL, streams the StationStat collection filtered
 * by time range and MAC, and batches one WiFiRaw row per document plus one WiFiRawAreas row per
 * area containing the document's point. It then derives pairs of areas seen by the same MAC on the
 * same day. The MongoDB client connects to localhost and uses the object ID as the database name,
 * and the shared semaphore is released on every exit from run.
 */
package com.zenrera.indorroute.l2;

import com.zenrera.indorroute.l2.Polygon.Line;
import com.zenrera.indorroute.l2.Polygon.Polygon;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

public class RecalculateFromMongoWorker extends AbstractObjectWorker {
    Logger lgr = Logger.getLogger("ImportFromMongoWorker");
    /**
     * Positions of the matching queries in sqls; the statements array is indexed the same way.
     */
    final int idx_wif = 0;
    final int idx_areas = 1;
    final int idx_areas_stat = 2;
    final int idx_areas_stat_intersect = 3;
    /**
     * The fourth query joins WiFiRawAreas with itself over the whole table, not only rows written
     * by this run, and emits each ordered pair of different areas for one MAC and day; INSERT
     * IGNORE skips rows that collide with an existing key.
     */
    private static String[] sqls = {"INSERT INTO WiFiRaw (MAC, X, Y, Z, SERVER_TIME, stat_date) VALUES (?,?,?,?,?, FROM_UNIXTIME(?)) ON DUPLICATE KEY UPDATE X=VALUES(X), Y=VALUES(Y), Z=VALUES(Z), SERVER_TIME=VALUES(SERVER_TIME)",
            "SELECT t.id, t.z, AsText(t.Poly) AS Poly FROM Areas as t  WHERE isFrontier = 0 and isPointArea = 0",
            "INSERT IGNORE INTO WiFiRawAreas (mac, server_time, area_id, stat_date) VALUES (?,?,?,FROM_UNIXTIME(?))",
            "insert ignore into WiFiRawAreasIntersect (mac , a_area_id, b_area_id, stat_date)  select a.mac, a.area_id, b.area_id, a.stat_date from (select distinct mac, area_id, stat_date  from WiFiRawAreas) a, (select distinct mac, area_id, stat_date  from WiFiRawAreas) b where a.mac=b.mac and a.area_id != b.area_id and a.stat_date = b.stat_date",};
    /**
     * Loaded lazily by updateAreas and kept for later runs of the same worker.
     */
    LinkedList<Area> areas = null;
    MongoClient mongoClient = null;
    MongoDatabase mongoDatabase = null;
    MongoCollection<Document> collection = null;
    /**
     * Bounds on the document tm field; zero or less means that bound is not applied, and a null
     * mac means all MACs.
     */
    final long min_time;
    final long max_time;
    final String mac;

    /**
     * Opens MongoDB immediately; if that fails, run tries again.
     */
    public RecalculateFromMongoWorker(String objectID, Semaphore semaphore, long min_time, long max_time, String mac) {
        super(objectID, semaphore, sqls);
        connectToMongo();
        this.min_time = min_time;
        this.max_time = max_time;
        this.mac = mac;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the fields lets a later connectToMongo open a fresh client.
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
        // The worker counts as connected only when both the SQL side and MongoDB are available.
        return super.isHasConnection() && mongoDatabase != null;
    }

    private void connectToMongo() {
        try {
            // A port of zero or less disables MongoDB. An existing database handle makes this a
            // no-op, so the calls in the constructor and in run open only one client.
            if (Config.mongoDbPort > 0 && mongoDatabase == null) {
                mongoClient = new MongoClient("localhost", Config.mongoDbPort);
                mongoDatabase = mongoClient.getDatabase(objectID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            lgr.log(Level.SEVERE, "Error: MongoDb not found for object '" + objectID + "'");
            // On failure both fields are reset, so isHasConnection reports false and the next call
            // retries.
            if (mongoClient != null) {
                mongoClient.close();
            }
            mongoDatabase = null;
            mongoClient = null;
        }
    }

    String sqlEnd = " ON DUPLICATE KEY UPDATE X=VALUES(X), Y=VALUES(Y), Z=VALUES(Z), " +
            "R=VALUES(R), SERVER_TIME=VALUES(SERVER_TIME)";

    StringBuilder createBuilder() {

        return new StringBuilder("INSERT INTO WifiStationMonitoring (MAC, X, Y, Z, R, " +
                "QUALITY, ACCURATE, SERVER_TIME, FIRST_TIME, " +
                "STAT_HOUR, STAT_DATE) VALUES ");
    }

    @Override
    public void run() {
        // Retries MongoDB first and then the SQL connection, so a worker whose earlier setup
        // failed can recover on a later run.
        connectToMongo();
        if (!isHasConnection()) {
            lgr.log(Level.SEVERE, "ImportFromMongoWorker Restore connection! ");
            makeDbConnection();
        }
        // Each early return releases the semaphore itself because the finally block below only
        // covers the query phase.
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

        // Areas must be loaded before the loop because each document's point is tested against
        // them.
        updateAreas();

        lgr.log(Level.SEVERE, "MonoDB preget collection");
        collection = mongoDatabase.getCollection("StationStat");
        long stime = System.currentTimeMillis();
        long day_millis = 1000L * 60L * 60L * 24L;
        long day_seconds = 3600L * 24L;

        BasicDBObject query = new BasicDBObject();

        // Example: min_time 1000 and max_time 0 give {tm: {$gte: 1000}}, while both zero add no tm
        // condition at all.
        if (min_time > 0L || max_time > 0L) {
            BasicDBObject tmq = new BasicDBObject();
            if (min_time > 0L) {
                tmq.append("$gte", min_time);
            }
            if (max_time > 0L) {
                tmq.append("$lte", max_time);
            }

            query.append("tm", tmq);
        }
        if (mac != null) {
            query.append("mac", mac);
        }

        lgr.log(Level.SEVERE, "Mongo query: '" + query.toString() + "'");
        MongoCursor<Document> cursor = null;
        try {
            cursor = collection.find(query).iterator();
            // This is the count of the whole collection, not of the filtered query; it feeds the
            // progress logs and the stop check below.
            long maxcnt = collection.count();
            int i = 0, cnt = 0, area_cnt = 0;
            createBuilder();
            while (cursor.hasNext()) {
                Document doc = cursor.next();

                int x = doc.getInteger("x");
                int y = doc.getInteger("y");
                int z = doc.getInteger("z");
                String mac = doc.getString("mac");
                long tm = doc.getLong("tm");
                // Truncates the millisecond timestamp to the start of its day in epoch seconds for
                // FROM_UNIXTIME; e.g. tm 90,000,000 (25 hours) gives 1 * 86,400 = 86,400.
                long stat_date = (tm / day_millis) * day_seconds;

                statements[idx_wif].setString(1, mac);
                statements[idx_wif].setInt(2, x);
                statements[idx_wif].setInt(3, y);
                statements[idx_wif].setInt(4, z);
                statements[idx_wif].setLong(5, tm);
                statements[idx_wif].setLong(6, stat_date);
                statements[idx_wif].addBatch();

                // One IRPoint is reused for every document, so each area test sees only the
                // current coordinates.
                point.x = x;
                point.y = y;
                point.z = z;
                // A point inside several areas yields one WiFiRawAreas row per area, which is what
                // later produces intersect pairs.
                for (Area area : areas) {
                    if (area.isInside(point)) {
                        area_cnt++;
                        statements[idx_areas_stat].setString(1, mac);
                        statements[idx_areas_stat].setLong(2, tm);
                        statements[idx_areas_stat].setLong(3, area.id);
                        statements[idx_areas_stat].setLong(4, stat_date);
                        statements[idx_areas_stat].addBatch();
                    }
                }


                i++;
                cnt++;

                // Flushing both batches every 50,000 documents bounds how many pending rows are
                // held; i counts documents since the last flush while cnt keeps the running total.
                if (i % 50000 == 0) {
                    lgr.info("Fetched " + cnt + " of " + maxcnt + " stat records in " +
                            (System.currentTimeMillis() - stime) + " msec");
                    statements[idx_wif].executeBatch();
                    statements[idx_areas_stat].executeBatch();
                    lgr.info("Commited " + i + " stat records in " + (System.currentTimeMillis() - stime) + " msec");
                    i = 0;
                }
                // Stops once the processed total reaches the collection-wide count, even if the
                // cursor still has documents.
                if (maxcnt == cnt) {
                    break;
                }


            }
            lgr.info("Fetched " + cnt + " of " + maxcnt + " stat records in " +
                    (System.currentTimeMillis() - stime) + " msec");
            // Sends whatever remained after the last 50,000-document flush.
            if (cnt > 0) {
                statements[idx_wif].executeBatch();
            }
            lgr.info("Commited " + cnt + " of " + maxcnt + " stat records in " + (System.currentTimeMillis() - stime) + " msec");
            // The intersect query runs only when this run found at least one point inside an area,
            // and only after those area rows are written, because it reads them back.
            if (area_cnt > 0) {
                statements[idx_areas_stat].executeBatch();
                lgr.info("Commited " + area_cnt + " of " + maxcnt + " AreasStat records in " + (System.currentTimeMillis() - stime) + " msec");
                statements[idx_areas_stat_intersect].execute();
                lgr.info("Recalc Areas intersect in " + (System.currentTimeMillis() - stime) + " msec");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The semaphore is released here on every path once the query starts, including
            // failures.
            if (cursor != null) {
                cursor.close();
            }
            semaphore.release();
        }


    }

    IRPoint point = new IRPoint(0.0, 0.0, 0.0);
    private final String polyPrefix = "POLYGON((";

    /**
     * Parses each area that is neither a frontier nor a point area from its WKT text into a
     * Polygon. A cached list that already holds areas is kept, but an empty result is reloaded on
     * the next run.
     */
    private void updateAreas() {
        if (areas != null && areas.size() > 0) {
            return;
        }
        areas = new LinkedList<Area>();
        try {
            ResultSet rs = statements[idx_areas].executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                int z = rs.getInt(2);
                String poly = rs.getString(3);
                if (poly == null || !poly.startsWith(polyPrefix)) {
                    continue;
                }
                // Strips the prefix and the two closing parentheses; e.g. 'POLYGON((0 0,10 0,10
                // 10,0 0))' becomes '0 0,10 0,10 10,0 0', which splits into four points.
                String polyBody = poly.substring(polyPrefix.length(), poly.length() - 2);
                lgr.log(Level.SEVERE, "got area id = " + id + " polygon = '" + polyBody + "'");
                String[] pt = polyBody.split(",");
                if (pt.length < 3) {
                    lgr.log(Level.SEVERE, "got area id = " + id + " has wrong polygon size = " + pt.length + "('" + poly + "')");
                    continue;
                }
                Polygon.Builder builder = Polygon.Builder();
                for (int i = 0; i < pt.length; i++) {
                    // Each point must be exactly two space-separated integers; a decimal value
                    // such as '1.5' makes Integer.valueOf throw, so that vertex is not added.
                    String[] coords = pt[i].split(" ");
                    if (coords.length != 2) {
                        lgr.log(Level.SEVERE, "got area id = " + id + " has wrong polygon point = " + pt[i] + "('" + poly + "')");
                        continue;
                    }
                    try {
                        int x = Integer.valueOf(coords[0]);
                        int y = Integer.valueOf(coords[1]);
                        // Every vertex takes the z read from the area's row.
                        builder.addVertex(new IRPoint(x, y, z));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // only areas whose every vertex parsed are kept
                if (builder.vertexSize() == pt.length) {
                    Area a = new Area(id, z, builder.build());
                    areas.add(a);
                    if (id == 630) {
                        lgr.log(Level.SEVERE, "Area " + id);

                        for (Line line : a.shape.getSides()) {
                            lgr.log(Level.SEVERE, "side " + line);
                        }
                        IRPoint pts = new IRPoint(5046.0, 8975.0, 1.0);
                        lgr.log(Level.SEVERE, "Area Contains: " + a.isInside(pts));
                    }
                }
            }
            rs.close();
            lgr.log(Level.SEVERE, "++++++ Parsed " + areas.size() + " areas");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
