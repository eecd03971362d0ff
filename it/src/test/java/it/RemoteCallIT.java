package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.lettuce.core.RedisClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Remote calls, a transaction each, in one run: Redis through Jedis and Lettuce 6 and 4 on a fake Redis,
 * the JDK, Apache and OkHttp HTTP clients and a configured call named by its methods, the Spring RestClient,
 * RMI passing the GUID, and through stand-ins TP monitors, SAP JCo and an Oracle Service Bus pipeline.
 * Nested classes (the RestClient's, the RMI proxies) are patched only with _ignore_anonymous_class = false.
 */
class RemoteCallIT {

    /** an external call's name, a text in a profile */
    private static final String CALL = "text type 5, hash -?\\d+: ";
    private static final String PROFILE = "raw data type 7: [^\n]*";
    private static AgentRun run;

    @BeforeAll
    static void runCalls() throws Exception {
        // the JDK's HTTP clients are read through their internals, which Java 9+ opens on request
        run = AgentRun.run(new String[] {"--add-opens=java.base/sun.net.www=ALL-UNNAMED", "--add-opens=java.net.http/jdk.internal.net.http=ALL-UNNAMED"},
                RemoteCallProgram.class, new String[0], "profile_service_class = it.RemoteCallProgram handle; it.GreeterImpl greet",
                "_ignore_anonymous_class = false", "enable_redis = true", "trace_http_client = true", "trace_spring_rest_client = true",
                "profile_externalcall_class = it.RemoteCallProgram send",
                "profile_externalcall_name_param = it.RemoteCallProgram route{1}", "profile_externalcall_name_return = it.RemoteCallProgram route", "trace_rmi = true", "enable_guid_from_rmi = true",
                "enable_guid_from_txid = true", "enable_reserved_externalcall = true", "test_collect_cics = true", "enable_sap = true",
                "enable_klugeye = true");
    }

    private static void sent(String... regexes) {
        for (String regex : regexes) {
            assertTrue(run.server.matches("(?s).*" + regex + ".*"), regex + "\n" + run.server);
        }
    }

    @Test
    void jedisCommandsAreProfiled() {
        sent(PROFILE + "datasource : Redis/127.0.0.1:\\d+ [^\n]*\\[Redis] SET : jkey jvalue");
    }

    @Test
    void lettuceCommandsAreExternalCalls() {
        sent(CALL + "127.0.0.1:\\d+\n", PROFILE + "\\[REDIS] : SET, key<lkey> value<lvalue>",
                CALL + "\\[Redis] : SET, CommandArgs \\[buffer=\\$4 ekey \\$6 evalue ]\n",
                PROFILE + "\\[Redis Connect] : Host=127.0.0.1");
    }

    @Test
    void httpCallsAreNamedByTheirUrls() {
        sent(CALL + "URL_CONNECTION \\(url=http://127.0.0.1:\\d+\\)\n",
                PROFILE + "URL_CONNECTION_INFO \\(url=http://127.0.0.1:\\d+/url, response=HTTP/1.1 200 OK\\)",
                CALL + "HTTP_CLIENT \\(url=http://127.0.0.1:\\d+\\)\n",
                PROFILE + "HTTP_CLIENT_INFO \\(url=http://127.0.0.1:\\d+/jdk, statusCode=200\\)",
                CALL + "APACHE_HTTP_CLIENT \\(url=http://127.0.0.1:\\d+/apache\\)\n",
                CALL + "OKHTTP \\(url=http://127.0.0.1:\\d+/okhttp\\)\n",
                CALL + "billing-api\n", CALL + "BILLING-API\n");
    }

    @Test
    void restClientCallIsAnExternalCall() {
        sent(CALL + "SPRING_REST_CLIENT \\(url=http://127.0.0.1:\\d+\\)\n",
                PROFILE + "SPRING_REST_CLIENT_INFO \\(url=http://127.0.0.1:\\d+/rest, statusCode=200\\)");
    }

    @Test
    void rmiCalleeTakesTheCallersGuid() {
        // every transaction takes its txid as GUID, the callee then the caller's
        Matcher callee = Pattern.compile("SET GUID\\(from RMI\\)=(-?\\d+)").matcher(run.server);
        assertTrue(callee.find(), run.server);
        sent("\\| SET GUID=" + callee.group(1) + "\\b", CALL + "[^\n]*\\$Proxy\\d+\\.greet\\(Ljava/lang/String;\\)");
    }

    @Test
    void tpMonitorCallsAreNamedByService() {
        sent(CALL + "CICSA:ACCTPROG\n", CALL + "TUXSVC\n", CALL + "JOLTSVC\n", CALL + "TMAXSVC\n", "raw data type 24:");
    }

    @Test
    void sapCallCarriesTheRfcIdTheAgentGave() {
        Matcher rfcId = Pattern.compile("rfc id ([0-9a-f]{8}00000001_*-?[0-9a-f]+[0-9a-f]{8})\n").matcher(run.program);
        assertTrue(rfcId.find(), run.program);
        sent(CALL + "com.sap.conn.jco.rt.AbapFunction.execute\\(Lcom/sap/conn/jco/JCoDestination;\\)V\n",
                PROFILE + rfcId.group(1));
    }

    @Test
    void osbPipelineTakesTheMessageGuidAndNamesTheService() {
        for (String service : new String[] {"OrderService", "BillingService"}) {
            sent(PROFILE + "RECV GUID=osb-guid-7 [^\n]*ESB:S:ProxyService " + service + " ,pipe=" + service + "-request [^\n]*ALSB:E:",
                    "text type 4, hash -?\\d+: SOA:" + service + "\n");
        }
    }
}

/** The program: one transaction for each kind of call. */
class RemoteCallProgram {
    static int redis;
    static String http;

    public static void main(String[] args) throws Exception {
        redis = FakeRedis.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        http = "http://127.0.0.1:" + server.getAddress().getPort();
        GreeterImpl greeter = new GreeterImpl();
        Greeter stub = (Greeter) UnicastRemoteObject.exportObject(greeter, 0);
        Message message = new Message();
        message.setVariableValue("_J_GUID_", "osb-guid-7");
        AgentRun.awaitSession();
        Thread.sleep(1000); // the runtime module starts once the service class is patched
        RemoteCallProgram program = new RemoteCallProgram();
        for (String kind : new String[] {"jedis", "lettuce", "lettuce4", "url", "jdk", "apache", "okhttp", "send", "rest", "rmi", "stand-ins"}) {
            program.handle(kind, stub);
        }
        program.handle("OrderService", message);
        program.handle("BillingService", message);
        System.out.println("rfc id " + com.sap.conn.rfc.engine.RfcIoOpenCntl.sent);
        AgentRun.flush();
        server.stop(0);
        UnicastRemoteObject.unexportObject(greeter, true);
    }

    public void handle(String kind, Object target) throws Exception {
        switch (kind) {
            case "jedis":
                try (JedisPool pool = new JedisPool("127.0.0.1", redis); Jedis jedis = pool.getResource()) {
                    jedis.set("jkey", "jvalue");
                }
                break;
            case "lettuce":
                RedisClient client = RedisClient.create("redis://127.0.0.1:" + redis);
                client.connect().sync().set("lkey", "lvalue");
                client.shutdown();
                break;
            case "lettuce4":
                com.lambdaworks.redis.RedisClient elder = com.lambdaworks.redis.RedisClient.create("redis://127.0.0.1:" + redis);
                elder.connect().sync().set("ekey", "evalue");
                elder.shutdown();
                break;
            case "url":
                new URL(http + "/url").openStream().readAllBytes();
                break;
            case "jdk":
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(http + "/jdk")).build(), HttpResponse.BodyHandlers.ofString());
                break;
            case "apache":
                HttpClients.createDefault().execute(new HttpGet(http + "/apache")).close();
                break;
            case "okhttp":
                new OkHttpClient().newCall(new Request.Builder().url(http + "/okhttp").build()).execute().close();
                break;
            case "send":
                send("billing-api");
                break;
            case "rest":
                RestClient.create().get().uri(http + "/rest").retrieve().body(String.class);
                break;
            case "rmi":
                ((Greeter) target).greet("rmi");
                break;
            case "stand-ins":
                new com.ibm.ctg.client.JavaGateway().flow(new com.ibm.ctg.client.GatewayRequest("CICSA", "ACCTPROG"));
                new weblogic.wtc.gwt.TuxedoConnection().tpcall("TUXSVC", null, 0);
                new bea.jolt.pool.SessionPool().call("JOLTSVC", null, null);
                new tmax.webt.WebtRemoteService().tpcall("TMAXSVC", null, null);
                new com.sap.conn.jco.rt.AbapFunction().execute(null);
                break;
            default:
                // an OSB proxy service, named by the kind
                new com.bea.wli.sb.pipeline.PipelineContextImpl("ProxyService " + kind, kind + "-request").execute(null, target);
        }
    }

    /** A configured external call, named by the argument and the return value of route. */
    public String send(String target) {
        return route(target);
    }

    public String route(String target) {
        return target.toUpperCase();
    }

    /** A remote interface (public, as remote interfaces are). */
    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;
    }

    /** An OSB message context: its variables. */
    public static class Message extends HashMap<String, Object> {
        public Object getVariableValue(String name) {
            return get(name);
        }

        public void setVariableValue(String name, Object value) {
            put(name, value);
        }
    }
}

/** The remote object, a service of its own. */
class GreeterImpl implements RemoteCallProgram.Greeter {
    public String greet(String name) {
        return "hello " + name;
    }
}

/** A fake Redis: answers every command +OK, HELLO with an error (so that clients keep to RESP2). */
class FakeRedis {
    static int start() throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            while (true) {
                serve(server); // one client after the other
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** A command is a line "*N" and N arguments of two lines each; it is answered on its name, the first. */
    private static void serve(ServerSocket server) {
        try (Socket socket = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())); OutputStream out = socket.getOutputStream()) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("*") && in.readLine() != null) {
                    out.write(("HELLO".equalsIgnoreCase(in.readLine()) ? "-ERR unknown command\r\n" : "+OK\r\n").getBytes());
                }
            }
        } catch (IOException ignore) {
        }
    }
}
