package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.util.Arrays;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MongoDB commands of the 3.x driver, both APIs, against an in-JVM wire-protocol server: each command reaches the
 * data server as the SQL of the transaction, and the rows that each cursor fetched.
 */
class MongoIT {

    private static AgentRun run;

    @BeforeAll
    static void runProgram() throws Exception {
        // a fetch of more rows than sql_fetch_warning_count is marked in the profile with its count
        run = AgentRun.run(MongoProgram.class, "profile_service_class = it.MongoProgram handle", "sql_fetch_warning_count = 2");
    }

    @Test
    void commandsAreProfiled() {
        assertTrue(run.program.contains("found seven\nlegacy eight"), run.program);
        assertTrue(run.server.matches("(?s).*text type 2, hash -?\\d+: MONGODB-INSERTONE\\(collection: shop.items\\)\n.*")
                && run.server.matches("(?s).*text type 2, hash -?\\d+: MONGODB-FINDONE\\(collection: shop.legacy\\)\n.*")
                && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void cursorFetchIsProfiled() {
        assertTrue(run.program.contains("cursor 3\nlegacy cursor 4"), run.program);
        assertTrue(run.server.matches("(?s).*text type 3, hash -?\\d+: \\[MONGODB] fetch count: 3\n.*")
                && run.server.matches("(?s).*text type 3, hash -?\\d+: \\[MONGODB] fetch count: 4\n.*"), run.server);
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
        items.insertMany(Arrays.asList(new Document("name", "a"), new Document("name", "b")));
        int rows = 0;
        for (MongoCursor<Document> cursor = items.find().iterator(); cursor.hasNext(); rows++) {
            cursor.next();
        }
        System.out.println("cursor " + rows);
        legacy.insert(new BasicDBObject("name", "c"), new BasicDBObject("name", "d"), new BasicDBObject("name", "e"));
        rows = 0;
        for (DBCursor cursor = legacy.find(); cursor.hasNext(); rows++) {
            cursor.next();
        }
        System.out.println("legacy cursor " + rows);
    }
}
