/*
 * Sends the queued messages to Apple's push service in one batch through javapns and reports each
 * device's result to the committer. sendMessagesImpl turns each message into a payload bound to
 * its device token and remembers which message each payload came from. It sends all pairs with the
 * configured keystore and thread count, then commits successes and reports failures by APN id.
 */
package com.zenrera.indorroute.l2;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.Push;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;
import javapns.notification.Payload;
import javapns.notification.PayloadPerDevice;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;
import javapns.notification.ResponsePacket;

import org.json.JSONException;

public class IOSMessageSender extends AbstractMessageSender{

    Logger logger;
	public final static String OS = "IOS";
	
	public IOSMessageSender(IPushCommitter committer) {
		super(committer);
        logger = Logger.getLogger( IOSMessageSender.class.getName() );
	}

	@Override
	public int getMaxMessagesInQueue() {
		return Constants.maxIOSMessageQueue;
	}
	
	List<PayloadPerDevice> payloadDevicePairs = new Vector<PayloadPerDevice>();
	HashMap<Payload, MessageHolder> payloadIds = new HashMap<Payload,MessageHolder>(); 
	
	protected void sendMessagesImpl(){
		payloadDevicePairs.clear();
		payloadIds.clear();
		for(MessageHolder message : messages){
			try {
				Payload p = PushNotificationPayload.combined(message.text, message.badge, "default"); 
				p.setExpiry(message.expire);
				// An action id of 0 means no action, so the act key is added only for non-zero
				// ids. A JSONException here drops the whole message from the batch.
				if(message.action_id != 0){
					p.addCustomDictionary("act", String.valueOf(message.action_id));
				}
				payloadDevicePairs.add( new PayloadPerDevice(p, message.token));
				// The map lets each returned notification be traced back by its payload to the
				// message's APN and push ids.
				payloadIds.put(p, message);
			} catch (InvalidDeviceTokenFormatException e) {
				logger.log(Level.WARNING, "Can't make ios payload ", e);
			} catch (JSONException e) {
				logger.log(Level.INFO, "Can't add action_id ", e);
			}
		}
		// Nothing is sent without a committer or when no message could be built; the base class
		// still clears the queue afterwards.
		if(committer != null && payloadDevicePairs.size() > 0){
			try {
				PushedNotifications notifications 
						= Push.payloads(
								Config.iosAPNSKeyStoreFile, //Path to the certificate keystore
								Config.iosAPNSKeyStoreFilePassword, //Password to the certificate 
								Config.isProduction,
								Config.iosNumberOfAPNSThreads, //How many threads to use in the connection pool
								payloadDevicePairs);
				
				for(PushedNotification notification : notifications){
					MessageHolder holder = payloadIds.get(notification.getPayload());
					if(holder == null){
						logger.log(Level.SEVERE, "Unlinked notification detected for token " + notification.getDevice().getToken());
						continue;
					}
					if(notification.isSuccessful()){
						// A failed delivery is treated as a bad token, and its APN id is passed to
						// removeInvalidToken.
						committer.commitPush(holder.apn_id, holder.push_id);
					} else {
						committer.removeInvalidToken(holder.apn_id);
		                Exception theProblem = notification.getException();
		                theProblem.printStackTrace();
		                
		                ResponsePacket theErrorResponse = notification.getResponse();
		                if (theErrorResponse != null) {
			                logger.log(Level.SEVERE, theErrorResponse.getMessage()  + " APN="+ holder.apn_id + "(token: " + holder.token+")");
		                }						
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Can't send ios payload ", e);
			}
		}
		payloadDevicePairs.clear();
		payloadIds.clear();
		
	}

}
