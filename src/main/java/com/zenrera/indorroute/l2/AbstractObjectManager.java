/*
 * Keeps one AbstractObjectWorker per object row of the central database and runs them all once per
 * cycle on a fixed thread pool. updateObjects reconnects if needed, reads the rows and adds
 * workers for new IDs. It then refreshes their objectProperties and drops those whose row vanished
 * or whose connection died. runInCycle then submits every cached worker and waits on syncer, which
 * each worker's defaultRun releases. cleanup stops the pool, then closes the workers and the
 * central connection.
 */
package com.zenrera.indorroute.l2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractObjectManager extends AbstractBackgroundWorker {
    protected final HashMap<String, AbstractObjectWorker> dbConnectionsCache = new HashMap<String, AbstractObjectWorker>(); 

    ExecutorService executor = null;
    Semaphore syncer = null;
    
	public AbstractObjectManager(String workName) {
		super(workName);
        executor = Executors.newFixedThreadPool(Constants.pushesWorkerThreads);
        // The same syncer is handed to every worker this manager creates.
        syncer = new Semaphore(0, workName);
        connectDb();
	}

	@Override
	protected long sleepPeriod() {
        return DbConfig.pushesSleepPeriod;
	}

	@Override
	protected void runInCycle() {
		updateObjects();
		for(String objID : dbConnectionsCache.keySet()){
			executor.submit(dbConnectionsCache.get(objID));
		}
        try {
			// Asks for one permit per cached worker, with Constants.maxTimePushesWorkersWaiting as
			// the limit, so the cycle is held for this pass's workers; an interrupt is swallowed.
			syncer.acquire(dbConnectionsCache.size(), Constants.maxTimePushesWorkersWaiting);
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected void cleanup() {
		executor.shutdown();
		try {
			// Gives running workers up to one second before their connections are closed below.
			executor.awaitTermination(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for(AbstractObjectWorker w : dbConnectionsCache.values()){
			w.close();
		}
		try {
			if(con != null){
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	protected String objectsSelectionWhere(){
		return null;
	}
	
    protected void connectDb(){
    	// A connection that isValid finds dead, or a failing isValid, is dropped with its statement
    	// so both are reopened.
    	if(con != null){
    		try {
				if(!con.isValid(100)){
					con = null;
				}
			} catch (SQLException e) {
				con = null;
			}
			if(con == null){
				st = null;
			}
    	}
    	// On failure con stays null, updateObjects skips the cycle, and the next pass tries again.
    	if(con == null){
            try {
                con = DriverManager.getConnection(DbConfig.ObjectsLocationUrl, DbConfig.dbUser, DbConfig.dbPassword);
            } catch (SQLException e) {
                Logger lgr = Logger.getLogger( PushesManager.class.getName());
                lgr.log(Level.SEVERE, "Get connection failed for "+workName + " error: "+e.getMessage(), e);
    			con = null;
    			return;
            }
    	}
    }
    protected Connection con = null;
	protected Statement st = null;

	protected HashSet<String> newObjects = new HashSet<String>();
    
    protected void updateObjects(){
    	connectDb();
    	if(con == null){
    		return;
    	}
    	if(st == null){
            try {
				st = con.createStatement();
			} catch (SQLException e) {
                // con is non-null here, so a failed createStatement closes it and sets it to null,
                // and the next cycle reconnects.
                if(con != null){
					try {
						con.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
					} finally {
						con = null;
					}
					return;
                }
                st = null;
                Logger lgr = Logger.getLogger( AbstractObjectManager.class.getName());
                lgr.log(Level.SEVERE, e.getMessage(), e);
				return;
			}
    	}
        ResultSet rs = null;
        newObjects.clear();
        String sql = DbConfig.ObjectsLocationSQL;
        String where = objectsSelectionWhere();
        if(where != null && where.length() > 0){
        	// The base query already has a where clause, so a subclass condition X is joined as
        	// "...group_id and X".
        	sql += " and "+ where;
        }
        try {
			rs = st.executeQuery(sql);
	    	ResultSetMetaData rsmd = rs.getMetaData();
	    	

	        while (rs.next()) {
	        	String objID = rs.getString(rs.findColumn(DbConfig.ObjectIDFieldName));
	        	// Rows with a null ObjectID are skipped after every column label is logged.
	        	if(objID == null) {
	                Logger logger = Logger.getLogger( AbstractObjectManager.class.getName() );
	                logger.log(Level.SEVERE, "Can't find column 'ObjectID'");
	                for(int i = 1; i <= rsmd.getColumnCount(); i++){
	                	logger.log(Level.SEVERE, "Column '" + i + "':'" + rsmd.getColumnLabel(i)+"'");
	                }
	        		continue	;
	        	}
	        	newObjects.add(objID);
	    		AbstractObjectWorker w = dbConnectionsCache.get(objID);
	    		if(w == null){
	    			w = createWorker(objID, syncer);
	    			dbConnectionsCache.put(objID, w);
	    		}
	    		// Properties are rebuilt each cycle from every column label of the joined row.
	    		w.objectProperties.clear();
	    		for(int i = 1; i <= rsmd.getColumnCount(); i++){
	    			w.objectProperties.put(rsmd.getColumnLabel(i), rs.getString(i));
	    		}
	    	}
	        // A copy of the keys is iterated because entries are removed inside the loop. A worker
	        // dropped for a dead connection is recreated next cycle if its row remains.
	        HashSet<String> keys = new HashSet<String>(dbConnectionsCache.keySet());
			for(String objID : keys) {
	    		AbstractObjectWorker w = dbConnectionsCache.get(objID);
	    		if(!newObjects.contains(objID) || !w.isHasConnection()) {
	    			w.close();
	    			dbConnectionsCache.remove(objID);
	    		}
	    	}
	    } catch (SQLException e) {
	        // A failed query or row read skips pruning and leaves last cycle's workers cached.
	        e.printStackTrace();
		} finally {
            try {
                if (rs != null) { rs.close(); }
            } catch (SQLException logOrIgnore) {
                Logger lgr = Logger.getLogger( AbstractObjectManager.class.getName());
                lgr.log(Level.WARNING, logOrIgnore.getMessage(), logOrIgnore);
            }
		}
    }

	protected abstract AbstractObjectWorker createWorker(final String objID, Semaphore syncer);

}
