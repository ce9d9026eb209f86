/*
 * Stand-in for Google Cloud Messaging (HTTP JSON): an HTTP server on 127.0.0.1 at a port. It checks
 * the header "Authorization: key=<key>", prints the target, package and data of each message, and
 * answers in GCM's JSON: a message_id for a well-formed registration id, "InvalidRegistration" for
 * one that is empty or holds characters that no registration id has.
 *
 * java -cp "target/test-classes:target/stub-lib/*" stubs.GcmStandIn <port> <key>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GcmStandIn {
	static final AtomicLong messageIds = new AtomicLong();

	public static HttpServer start(int port, String key) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status = 401;
			String body = "Unauthorized";
			if (("key=" + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				try {
					JSONObject message = new JSONObject(new JSONTokener(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
					String to = message.optString("to");
					System.out.println("GCM " + to + " " + message.optString("restricted_package_name") + " " + message.opt("data"));
					// An empty id gets InvalidRegistration here, where GCM answers
					// MissingRegistration; any other id of these characters succeeds, issued or
					// not.
					boolean valid = to.matches("[A-Za-z0-9_:-]+");
					JSONObject result = valid ? new JSONObject().put("message_id", "0:" + messageIds.incrementAndGet())
							: new JSONObject().put("error", "InvalidRegistration");
					body = new JSONObject().put("multicast_id", System.currentTimeMillis()).put("success", valid ? 1 : 0)
							.put("failure", valid ? 0 : 1).put("canonical_ids", 0).put("results", new JSONArray().put(result)).toString();
					status = 200;
				} catch (JSONException e) {
					status = 400;
					body = "Bad JSON";
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("GCM stand-in listening on 127.0.0.1:" + args[0]);
	}
}
