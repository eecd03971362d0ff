package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * MongoDB commands of the 3.x driver, both APIs, against an in-JVM wire-protocol server: each command reaches the
 * data server as the SQL of the transaction.
 */
class MongoIT {

    @Test
    void commandsAreProfiled() throws Exception {
        AgentRun run = AgentRun.run(MongoProgram.class, "profile_service_class = it.MongoProgram handle");

        assertTrue(run.program.contains("found seven\nlegacy eight"), run.program);
        assertTrue(run.server.matches("(?s).*text type 2, hash -?\\d+: MONGODB-INSERTONE\\(collection: shop.items\\)\n.*")
                && run.server.matches("(?s).*text type 2, hash -?\\d+: MONGODB-FINDONE\\(collection: shop.legacy\\)\n.*")
                && run.server.contains("raw data type 6:"), run.server);
    }
}

/** The program: one transaction inserting and finding through MongoCollection and the legacy DBCollection. */
class MongoProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(2000); // the runtime module starts once the service class is patched
        MongoServer server = new MongoServer(new MemoryBackend());
        MongoClient client = new MongoClient(new ServerAddress(server.bind()));
        try {
            new MongoProgram().handle(client);
        } finally {
            client.close();
            server.shutdown();
        }
        AgentRun.flush();
    }

    public void handle(MongoClient client) {
        MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
        items.insertOne(new Document("name", "seven"));
        System.out.println("found " + items.find(new Document("name", "seven")).first().get("name"));
        DBCollection legacy = client.getDB("shop").getCollection("legacy");
        legacy.insert(new BasicDBObject("name", "eight"));
        System.out.println("legacy " + legacy.findOne().get("name"));
    }
}
