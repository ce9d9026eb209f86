/*
 * Stand-in for the MongoDB server of the position feed: mongo-java-server with its in-memory
 * backend on 127.0.0.1 at a port. It also loads a file of JSON documents, one a line (x, y, z, r,
 * mac, tm in epoch milliseconds), into the StationStat collection of a database, since nothing
 * here writes that feed.
 *
 * java -cp "target/test-classes:target/stub-lib/*" stubs.MongoStandIn <port> [<database> <file>]
 */
package stubs;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

public class MongoStandIn {

	public static MongoServer start(int port, String database, String file) throws IOException {
		// Documents live only in memory and are lost when the process ends, unlike a MongoDB
		// server.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		if (file != null) {
			try (MongoClient client = new MongoClient("localhost", port)) {
				MongoCollection<Document> stationStat = client.getDatabase(database).getCollection("StationStat");
				for (String line : Files.readAllLines(Paths.get(file))) {
					if (!line.isBlank()) {
						Document document = Document.parse(line);
						// the workers read tm as a long, whatever its size
						document.put("tm", ((Number) document.get("tm")).longValue());
						stationStat.insertOne(document);
					}
				}
				System.out.println("MongoDB stand-in: " + stationStat.countDocuments() + " documents in " + database + ".StationStat");
			}
		}
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
