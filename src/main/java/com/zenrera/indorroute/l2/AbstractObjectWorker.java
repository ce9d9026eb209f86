/*
 * Holds one object's own database connection and its prepared queries, and runs as a Runnable task
 * for AbstractObjectManager. The constructor copies the queries and connects at once.
 * makeDbConnection starts by closing, so it also serves as a reconnect. defaultRun reconnects if
 * needed, executes each prepared statement in order and then releases the shared semaphore once
 * for the manager's acquire. The getRows and getString helpers read a single column from a query's
 * results.
 */
package com.zenrera.indorroute.l2;

import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractObjectWorker implements Runnable {
	
	protected Connection		con		= null;
	protected Statement			st		= null;

	final Semaphore  semaphore;
	protected final String objectID;
    protected Logger logger = null;
    protected PreparedStatement [] statements = null;
    /**
     * Synchronized because the manager's thread rewrites it each cycle while it may be read on a
     * pool thread.
     */
    public Map<String,String> objectProperties = Collections.synchronizedMap(new LinkedHashMap<String,String>());

    protected final String [] queries;
    
    public AbstractObjectWorker(String objectID, Semaphore semaphore, String [] queries){
        logger = Logger.getLogger( PushesWorker.class.getName());
        this.semaphore = semaphore;
        this.objectID = objectID;
        if(queries != null){
        	this.queries = queries.clone();
        } else {
        	this.queries = null;
        }
        makeDbConnection();
    }
    
    protected PreparedStatement getStatement(int idx){
    	if(statements == null){
    		return null;
    	}
    	// Out-of-range indexes and a missing statement array both yield null, which the read
    	// helpers turn into an empty set or a null result.
    	if(idx < 0 || idx >= statements.length){
    		return null;
    	}
    	return statements[idx];
    }

    protected void makeDbConnection(){
    	close();
		try {
			// Each object has its own database, named by objectID after the base URL.
			// useServerPrepStmts=false makes MySQL Connector/J prepare statements on the client,
			// and rewriteBatchedStatements=true lets it merge batches into multi-row statements.
			con = DriverManager.getConnection(DbConfig.ObjectsLocationBaseUrl + objectID + "?useServerPrepStmts=false&rewriteBatchedStatements=true", DbConfig.dbUser, DbConfig.dbPassword);
			st = con.createStatement();
			statements = new PreparedStatement[queries.length];
			for(int i = 0; i < queries.length; i++){
				try {
					statements[i] = con.prepareStatement(queries[i]);
				} catch (SQLException e) {
					// A query that fails to prepare leaves a null slot, which defaultRun skips
					// while the other queries still run.
					statements[i] = null;
					logger.log(Level.SEVERE, "Prepare statement failed", e);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Can't create connection for "+objectID+" error:"+e.getMessage(), e);
				if(con != null){
					try {
						con.close();
					} catch (SQLException e1) {
						Logger lgr = Logger.getLogger( PushesWorker.class.getName());
					    lgr.log(Level.WARNING, e1.getMessage(), e1);
					}
				}
				// With con null and statements still null from the close above, isHasConnection is
				// false, so defaultRun reconnects on its next run.
				con = null;
		}
    }
    
    public boolean isHasConnection(){
		try {
			return con != null && con.isValid(1000);
		} catch (SQLException e) {
			return false;
		}
    }
    
    protected Set<String> getRowsFromStatement(int idxStatement, String key, Set<String> store) throws SQLException{
    	PreparedStatement preparedStatement = getStatement(idxStatement);
    	return getRowsFromStatement(preparedStatement, key, store);
    }
    
    protected Set<String> getRowsFromStatement(PreparedStatement preparedStatement, String key, Set<String> store) throws SQLException{
    	if(store == null){
    		// A LinkedHashSet keeps the result order and collapses duplicate values. A store that
    		// is passed in is cleared and reused, so its old contents are lost.
    		store = new LinkedHashSet<String>();
    	} else {
    		store.clear();
    	}
    	if(preparedStatement == null){
    		return store;
    	}
    	ResultSet rs = preparedStatement.executeQuery();
    	if(rs == null){
    		return store;
    	}
    	while(rs.next()){
			String l = rs.getString(key);
			if(l != null){
				store.add(l);
			}
    	}
		rs.close();
		return store;
    }

    protected String getStringFromStatement(int idxStatement, String key) throws SQLException{
    	return getStringFromStatement(getStatement(idxStatement), key);
    }
    
    protected String getStringFromStatement(PreparedStatement preparedStatement, String key) throws SQLException{
    	if(preparedStatement == null){
    		return null;
    	}
    	ResultSet rs = preparedStatement.executeQuery();
    	if(rs == null){
    		return null;
    	}
		// Only the first row is read: a query returning rows a and b yields the key's value from
		// a, and no rows yields null.
		if(rs.next()){
			String e = rs.getString(key);
			rs.close();
			return e;
		}
		rs.close();
		return null;
    }
    
    
	protected void defaultRun(){
		if(!isHasConnection()){
			makeDbConnection();
		}
		if(isHasConnection() && statements != null){
			for(int i = 0; statements != null && i < statements.length; i++){
				if(statements[i] != null){
					try {
						statements[i].execute();
					} catch (SQLException e) {
						logger.log(Level.SEVERE, "Run query " + statements[i] + "failed", e);
						// A lost connection is reopened at once, and the remaining statements in
						// this run use the new ones; if it can't be reopened, the run ends here.
						if(e instanceof MySQLNonTransientConnectionException)
						{
							makeDbConnection();
						}
					}
				}
			}
			// Both paths release once per run, even when no connection could be made, so each
			// submitted run gives the manager one release.
			semaphore.release();
			return;
		}
		semaphore.release();
	}

	public void close(){
		if(statements != null){
			for(PreparedStatement statement : statements){
				try {
					if(statement != null && !statement.isClosed()){
						statement.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		statements = null;
		try {
			//Close database connection
            if (st != null)
                st.close();
            if (con != null)
                con.close();
		} catch (SQLException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
            // The fields are cleared even if closing threw, which leaves the worker in the same
            // state as after a failed connect.
            st = null;
            con = null;
		}
	}
	
}
