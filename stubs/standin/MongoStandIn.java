// MongoDB stand-in: MongoDB cannot be had on these machines, so this launcher serves the wire
// protocol from the in-memory mongo-java-server at mongo_host:mongo_port of system.properties.
package standin;

import java.io.InputStream;
import java.util.Properties;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static MongoServer start() throws Exception {
		Properties props = new Properties();
		try (InputStream in = MongoStandIn.class.getClassLoader().getResourceAsStream("system.properties")) {
			props.load(in);
		}
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(props.getProperty("mongo_host", "127.0.0.1"), Integer.parseInt(props.getProperty("mongo_port", "27017")));
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("MongoDB stand-in listening");
		Thread.currentThread().join();
	}
}
