/*
 * Sends push notifications for one object. run loads active pushes and resolves each one's
 * recipient query from Scopes. It then finds APNS devices not blocked by PUSHES_LOG, hands each
 * device to the sender registered for its OS, and finally flushes every sender. Senders call back
 * through commitPush and removeInvalidToken to log deliveries and delete bad devices. The
 * semaphore is released on every exit path of run.
 */
package com.zenrera.indorroute.l2;

import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class PushesWorker  extends AbstractObjectWorker implements AbstractMessageSender.IPushCommitter
{
	/**
	 * Keyed by the APNS.OS column value; rows whose OS has no entry here are skipped.
	 */
	HashMap<String, AbstractMessageSender> senders;
	public PushesWorker(String  objectID, Semaphore semaphore) 
	{
		super(objectID, semaphore, sqls);
		senders = new HashMap<String, AbstractMessageSender>();
		fillSenders();
	}
	

	private void fillSenders() 
	{
		// Each sender gets this worker as its committer, so it can log sent pushes and remove
		// invalid tokens.
		senders.put("A",new AndroidMessageSender(this));
		senders.put("IOS",new IOSMessageSender(this));
		
	}

	public enum ActionType { action, event }
	private class Push
	{
		public Push(String t, int b, long id, long nid, long act_id, long sc_id, long ppid, int ex) 
		{
			text = t;
			badge = b;
			ID = id;
			node_id = nid;
			action_id = act_id;
			scope_id = sc_id;
			push_period = ppid;
			expire = ex;
		}
		final String text;
		final int badge;
		/**
		 * Defaults to every registered uuid; updateScopeQuery may replace it, and run splices it
		 * in as a subquery that must yield a uuid column.
		 */
		String query = "select uuid from APNS";
		final long ID;
		final long node_id;
		long action_id;
		final long scope_id;
		final long push_period;
		ActionType actionType = ActionType.action; 
		final int expire;
	}
	/**
	 * Returns false only when the scope statement is unavailable or SQL fails, and the push is
	 * then dropped. A push with no Scopes row or a null query keeps the default query.
	 */
	private boolean updateScopeQuery(Push p)
	{
		try
        {
			ResultSet qrs = null;
			if (p.scope_id > 0) 
			{
				 PreparedStatement stat_scope = getStatement(idx_get_scope);
	             if(stat_scope == null)
	                 return false;
	             
	             stat_scope.setLong(1, p.scope_id);
	             qrs=stat_scope.executeQuery();
			}
			
            
            if(qrs != null)
            {
	            if (qrs.next())
	            {
            		String query = qrs.getString("query"); 
            		if (query != null)
            		{
            			if (p.node_id > 0) 
            			{
            				// The scope query is a format pattern: with node_id 7, a %d in it
            				// becomes 7. A pattern without a placeholder comes back unchanged,
            				// because String.format ignores extra arguments.
            				p.query = String.format(query, p.node_id);
            			}
            			else
            			{
            				p. query = query;
            			}
            		}
	            }
	            
	            qrs.close();
            }
            
            return true;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        
        return false;
	}

	/**
	 * Any failure, such as a missing column, yields 0, which the callers treat as "not set".
	 */
	private long getLongSafely(ResultSet rs, String column) 
	{
		try {
			return rs.getLong(column);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 28 days in seconds minus one (2419199), the upper bound for a push's expiry.
	 */
	int max_ttl = 86400*28 - 1;

	/**
	 * Returns the seconds left until valid_until's time value plus 86399 seconds, clamped to
	 * between 1 and max_ttl; 3600.5 seconds ahead gives 3600 after integer division.
	 */
	private int calcExpireTime(Date date) 
	{
		long cur = System.currentTimeMillis();

		long until = date.getTime() + 86399 * 1000;

		long diff = (until - cur) / 1000;

		if (diff <= 0) 
		{
			logger.log(Level.SEVERE,
					"calcExpireTime too small diff=" + diff + " date_until=" + date + " cur=" + cur + " until=" + until);
			return 1;
		} else if (diff > max_ttl)
			return max_ttl;
		return (int) diff;
	}


	/**
	 * Returns an empty list when the statement is unavailable. A SQLException from the query
	 * propagates to run.
	 */
	private ArrayList<Push> getPushes() throws SQLException
	{
		ArrayList<Push> pushes = new ArrayList<Push>();
		
		PreparedStatement stat_push = getStatement(idx_get_pushes);
        if(stat_push == null)
            return  pushes;

        
        ResultSet rs=stat_push.executeQuery();
        
        if(rs == null)
            return  pushes;
        
        while (rs.next())
        {
        	Date date = rs.getDate("valid_until");
        	int exp_db = (int)getLongSafely(rs,""); 
        	// A positive stored value is used as-is; otherwise the expiry is derived from
        	// valid_until.
        	int expire = exp_db > 0 ? exp_db : calcExpireTime(date);
        	long p_id = rs.getLong("ID");
            if (Config.isDebugOn)
            	logger.log(Level.SEVERE, "Push " + p_id + " has expire=" + expire + 
            							 " cur=" + System.currentTimeMillis() + 
            							 " until=" + date + "(" +date.getTime()+ ") " +
            							 "exp_db=" + exp_db);

        	Push p = new Push(rs.getString("text"),
            						   rs.getInt("number"),
            						   p_id,
            						   getLongSafely(rs,"node_id"),
            						   getLongSafely(rs,"action_id"),
            						   getLongSafely(rs,"scope_id"),
            						   getLongSafely(rs,"period"),
            						   expire);

        	if (updateScopeQuery(p))
                pushes.add(p);
        }
        
        if(rs != null)
            rs.close();
        
        return pushes;	
	}
	/**
	 * With night sending off, hours 9 through 20 inclusive are allowed, so 20:59 passes but 21:00
	 * and 8:59 do not.
	 */
	public static int MIN_HOUR = 9;
	public static int MAX_HOUR = 20;
	
	@Override
	public void run()
	{
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (!Config.pushesCanSendAtNight && (hour < MIN_HOUR || hour > MAX_HOUR)) 
		{
			semaphore.release();
			return;
		}
		// Reconnects if needed, and gives up for this run, releasing the permit, if there is still
		// no connection or statement.
		if(!isHasConnection())
			makeDbConnection();
		
	    if(con == null || st == null)
	    {
	    	semaphore.release();
	        return;
	    }
	    
		logger.fine("PushWorker (" + this.hashCode() + ") for object " + objectID + " started");
		ResultSet rs = null;
		try 
		{
			ArrayList<Push> pushes = getPushes();
			
			for (Push push : pushes) 
		    {
				
				// With a period, only log entries newer than period seconds exclude a device: at
				// period 3600, a device last pushed two hours ago is eligible again. Without a
				// period, any log entry for this push excludes the device permanently.
				String where = push.push_period > 0 ? 
					"and (UNIX_TIMESTAMP(PUSHES_LOG.last_push) > UNIX_TIMESTAMP(CURRENT_TIMESTAMP())-"+push.push_period+")" : "";
				
				rs = st.executeQuery(
						"select APNS.id as apn_id, token, APNS.OS as OS from "
						+ " ("
						+ push.query
						+ ") as uuids, "
						+ "APNS "
						+ "where uuids.uuid=APNS.uuid "
						+ " and APNS.id "
						+ "not in (select apn_id from PUSHES_LOG WHERE PUSHES_LOG.push_id= "
						+ push.ID
						+ " "+where+")"
						+ ""
						);
				
				while (rs.next()) 
				{
					String os = rs.getString("OS");
					if (os == null)
						continue;
					AbstractMessageSender sender =  senders.get(os);
					if (sender != null) 
					{
							// A failure on one device is logged and the loop moves on to the next
							// device.
							try {
								 sender.enqueueMessage(rs.getString("token"),push.text, push.badge, rs.getLong("apn_id"), push.ID,
						            push.action_id, push.expire);
							}
							catch(SQLException ers)
							{
								logger.log(Level.WARNING, ers.getMessage(), ers);
							}
							
					}
				}
				
				rs.close();
			
		    }
			// Every sender is flushed once, after all pushes are enqueued, even if nothing was
			// queued for it.
			for (Map.Entry<String, AbstractMessageSender> s :senders.entrySet())
				s.getValue().sendMessages();
				
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			// Only a non-transient connection error triggers a reconnect; other errors are just
			// logged.
			if(e instanceof MySQLNonTransientConnectionException)
				makeDbConnection();
		}
		finally
		{
			// Closes a result set left open by an exception; closing one already closed has no
			// effect under JDBC.
			if(rs != null)
				try {
					rs.close();
				} catch (SQLException e1) {
					logger.log(Level.WARNING, e1.getMessage(), e1);
				}
			
			// Released in finally, so the permit comes back on both success and SQL failure.
			semaphore.release();
		}
		
		logger.fine("PushWorker (" + this.hashCode() + ") for object " + objectID + " done.");
	}	
	
	// ----------- Implementation of AbstractMessageSender.IPushCommitter interface  ----------
	
	@Override
	public boolean commitPush(long apn_id, long push_id) {
		// Upserts the device/push pair with last_push set to now, which the period filter in run
		// compares against. It returns false when the statement is unavailable or fails.
		try
        {
            PreparedStatement stat_log = getStatement(idx_log);
            if(stat_log == null)
                return false;
    
            stat_log.setLong(1, apn_id);
            stat_log.setLong(2, push_id);
            
            return stat_log.execute();
        }
        catch(SQLException e)
        {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return false;
    }
	
	
	// remove invalid APN from APNS
	@Override
	public void removeInvalidToken(long apn_id)
	{
		// Deletes the APNS row by id; failures are only logged.
		try
        {
            PreparedStatement stat_del = getStatement(idx_del);
            if(stat_del == null)
                return;
    
            stat_del.setLong(1, apn_id);
            stat_del.execute();
        }
        catch(SQLException e)
        {
        	logger.log(Level.SEVERE, e.getMessage(), e);
        }
	}
	

	@Override
	public Map<String, String> getProperties()
	{
		return objectProperties;
	}

	// -------------------------------------------------------------------------
	
	private final int idx_log = 0;
	/**
	 * Indices into sqls, which the base class prepares in array order, so each index must match
	 * its entry's position.
	 */
	private final int idx_del = 1;
	private final int idx_get_pushes = 2;
	private final int idx_get_scope = 3;
	private final int idx_get_scope_from_action = 4;
	
	/**
	 * The pushes query requires scope_id > 0 and a matching PushesPeriod row, and it checks both
	 * the date window and the time-of-day window against the current time.
	 */
	private static String[] sqls = {
			"INSERT INTO PUSHES_LOG (apn_id, push_id, last_push) VALUES ( ? , ? , CURRENT_TIMESTAMP()) ON DUPLICATE KEY UPDATE last_push=CURRENT_TIMESTAMP()",
			"DELETE FROM APNS WHERE id = ? ",
			"SELECT PUSHES.*, PushesPeriod.value as period FROM PUSHES, PushesPeriod  WHERE PUSHES.scope_id > 0 and push_period = PushesPeriod.id "
			+ "and valid_from <= CURRENT_DATE() and valid_until >= CURRENT_DATE() "
			+ "AND time_from <= CURRENT_TIME() AND time_until >= CURRENT_TIME()",
			"SELECT query FROM Scopes WHERE ID = ? ",
			"SELECT group_id, type FROM Actions WHERE Actions.ID = ? "
	};
	
	static final String key_push_id = "push_id";
	static final String key_apn_id = "apn_id";
	static final String key_action_id = "action_id";
	static final String key_text = "text";
	static final String key_badge = "number";
	static final String key_token = "token";
	static final String key_OS = "OS";
	static final String default_scope_query = "select uuid from APNS";
	
}
