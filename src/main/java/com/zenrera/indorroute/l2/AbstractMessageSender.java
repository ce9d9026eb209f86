/*
 * Collects outgoing push messages in a queue and hands them in batches to a subclass's
 * sendMessagesImpl, which reports each outcome through the IPushCommitter. A batch goes out when
 * the queue passes getMaxMessagesInQueue or when sendMessages is called directly.
 */
package com.zenrera.indorroute.l2;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractMessageSender {
	
	protected class MessageHolder{
		final String token;
		final String text;
		final long push_id;
		final long apn_id;
		final long action_id;
		final int badge;
		int expire = 0; 
		
		public MessageHolder(String token, String text, long apn_id, long push_id, long action_id, int badge, int expire) {
			this.token = token;
			this.text = text;
			this.apn_id = apn_id;
			this.push_id = push_id;
			this.badge = badge;
			this.action_id = action_id;
			this.expire = expire;
		}
	}
	
	public interface IPushCommitter{
		boolean commitPush(long apnId, long pushId);
		
		void removeInvalidToken(long apnId);
		
		Map<String, String> getProperties();
	};
	
	public IPushCommitter committer = null;
	
	public AbstractMessageSender(IPushCommitter committer) {
		this.committer = committer;
	}
	
	protected Vector<MessageHolder> messages = new Vector<MessageHolder>();
	
	public void enqueueMessage(String token, String text, int badge, long apn_id, long push_id, long action_id, int expire){
		messages.add(new MessageHolder(token, text, apn_id, push_id, action_id, badge, expire));
		// Flushes only once the size exceeds the limit, so with a limit of 100 the 101st message
		// triggers the send.
		if(messages.size() > getMaxMessagesInQueue()){
			sendMessages();
		}
	}
	
	public void sendMessages(){
		try {
			sendMessagesImpl();
		} catch (Throwable e) {
			Logger logger = Logger.getLogger( AbstractMessageSender.class.getName() );
			logger.log(Level.SEVERE, "Can't send messages ", e);
		}
		// The queue is emptied whether or not sending threw, so the messages of a failed batch are
		// not retried.
		messages.clear();
	}
	
	public abstract int getMaxMessagesInQueue();
	
	protected abstract void sendMessagesImpl();
}
