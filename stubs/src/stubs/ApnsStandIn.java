/*
 * Stand-in for Apple's push gateway (binary interface over TLS, port 2195): a TLS server on
 * 127.0.0.1 with the stand-in keystore. It reads the enhanced notifications that JavaPNS sends
 * (command 1: identifier, expiry, token, payload), prints the token and payload of each and, like
 * the real gateway, answers only on an error (command 8, status, identifier), then closes.
 *
 * java -cp "target/test-classes:target/stub-lib/*" stubs.ApnsStandIn <port> <keystore.p12> <password>
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ApnsStandIn {
	static final int INVALID_TOKEN_SIZE = 5, INVALID_PAYLOAD_SIZE = 7, PROCESSING_ERROR = 1;

	public static SSLServerSocket start(int port, String keystore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		// No client certificate is requested here, unlike Apple's gateway, which accepts a sender
		// only with its push certificate.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	static void serve(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
			for (int command = in.read(); command >= 0; command = in.read()) {
				if (command != 1) {
					answer(s, PROCESSING_ERROR, 0);
					return;
				}
				int id = in.readInt();
				in.readInt(); // expiry
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				if (token.length != 32 || payload.length > 256) {
					answer(s, token.length != 32 ? INVALID_TOKEN_SIZE : INVALID_PAYLOAD_SIZE, id);
					return;
				}
				StringBuilder hex = new StringBuilder();
				for (byte b : token) {
					hex.append(String.format("%02x", b));
				}
				System.out.println("APNs " + hex + " " + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the sender went away
		}
	}

	private static void answer(Socket socket, int status, int id) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(8);
		out.writeByte(status);
		out.writeInt(id);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("APNs stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
