/*
 * Turns each queued message into a JSON request for Google Cloud Messaging, posts it, and settles
 * the message by the reply. A message_id commits the push through the committer, and an error
 * removes the device's token. The committer also supplies the Android package name. Messages go
 * out one by one on the calling thread, and an I/O or JSON failure is logged for that message
 * before the loop goes on.
 */
package com.zenrera.indorroute.l2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends each queued message to one device through Google Cloud Messaging (HTTP JSON).
 */
public class AndroidMessageSender extends AbstractMessageSender {

	Logger logger;
	public final static String OS = "A";

	public AndroidMessageSender(IPushCommitter committer) {
		super(committer);
		logger = Logger.getLogger( AndroidMessageSender.class.getName() );
	}

	@Override
	public int getMaxMessagesInQueue() {
		return Constants.maxAndroidMessageQueue;
	}

	protected void sendMessagesImpl() {
		// With no committer nothing is sent, as for iOS.
		if (committer == null) {
			return;
		}
		for (MessageHolder message : messages) {
			try {
				JSONObject data = new JSONObject();
				data.put("text", message.text);
				data.put("badge", message.badge);
				// An action_id of 0 means no action, so the act key is left out; any other value
				// travels as a string.
				if (message.action_id != 0) {
					data.put("act", String.valueOf(message.action_id));
				}
				JSONObject json = new JSONObject();
				json.put("to", message.token);
				json.put("restricted_package_name", committer.getProperties().get(DbConfig.AndroidPackageFieldName));
				json.put("time_to_live", message.expire);
				json.put("data", data);

				// Each request names one device in "to", so only the first result is read; a reply
				// without results throws JSONException, which the catch below logs.
				JSONObject result = post(json).getJSONArray("results").getJSONObject(0);
				if (result.has("message_id")) {
					committer.commitPush(message.apn_id, message.push_id);
				} else if (result.has("error")) {
					// Any error value removes the token; a result with neither key changes
					// nothing.
					committer.removeInvalidToken(message.apn_id);
					logger.log(Level.SEVERE, result.getString("error") + " APN=" + message.apn_id + "(token: " + message.token + ")");
				}
			} catch (IOException | JSONException e) {
				logger.log(Level.SEVERE, "Can't send android message ", e);
			}
		}
	}

	private JSONObject post(JSONObject json) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(Config.gcmUrl).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Authorization", "key=" + Config.gcmKey);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws IOException here on an error status, so such a reply is only
		// logged by the caller and neither commits nor removes anything.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8)));
		}
	}
}
