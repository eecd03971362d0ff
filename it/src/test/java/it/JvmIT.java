package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The JDK classes redefined by the agent: a servlet hands work to a thread and an executor; in one run of a
 * service that throws and catches, also an OutOfMemoryError, opens a file, a socket and a channel, grows
 * a list and parses XML, the stand-in then asks for the open files (160/10), sockets (160/20) and big
 * collections (160/30).
 */
class JvmIT {
    private static final String EMPTY_MAP = "3200000000";
    private static AgentRun run;

    @BeforeAll
    static void run() throws Exception {
        Files.deleteIfExists(JvmProgram.DONE);
        String[] commands = {"160", "10", "@" + JvmProgram.DONE, ",", "160", "20", EMPTY_MAP, ",", "160", "30", EMPTY_MAP};
        run = AgentRun.run(new String[] {"-XX:MaxDirectMemorySize=1m"}, JvmProgram.class, commands, "profile_service_class = it.JvmProgram handle",
                "trace_throwable = true", "trace_oom = true", "trace_nio_socket = true", "trace_collection = true", "trace_xml_parser = true");
        Files.deleteIfExists(JvmProgram.DONE);
    }

    @Test
    void linksWorkHandedToThreadsAndExecutors() throws Exception {
        // executor hand-overs follow the internal context of the transaction, which enable_reactor keeps
        AgentRun run = AgentRun.run(HandOverProgram.class, "enable_async_executor = true", "enable_reactor = true",
                "profile_asynchronous_class = it.HandOverJob");

        assertTrue(run.program.contains("worked\nworked"), run.program);
        // Thread is redefined once the first service ends (lazy_trace_thread): the second one names its thread
        assertTrue(run.server.contains("| jvm-worker"), run.server);
        // the caller's profile names the task, the worker's transaction follows from it
        assertTrue(run.server.contains("| it.HandOverTask") && run.server.matches("(?s).*text type 4, hash -?\\d+: it.HandOverTask\\+async\n.*"), run.server);
        // so does the configured asynchronous class run by the thread, made before the task names the transaction
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: /work\\+async\n.*"), run.server);
    }

    @Test
    void capturesThrowables() {
        assertTrue(run.server.contains("| java.lang.IllegalStateException") && run.server.contains("| boom 1"), run.server);
        // an OutOfMemoryError raises the error 1003 of the agent (raw data 14)
        assertTrue(run.server.contains("raw data type 14:"), run.server);
    }

    @Test
    void tracesFilesSocketsAndChannels() {
        // the stream the program keeps: the XML parsers' ones, by absolute path, are held weakly and go with a GC
        assertTrue(run.server.contains(JvmProgram.XML + "(STRING),READ(TINY_STRING)"), run.server);
        assertTrue(run.server.contains("Socket[addr=/127.0.0.1,port=") && run.server.contains("127.0.0.1(STRING)"), run.server);
        assertTrue(run.server.contains("java.nio.channels.SocketChannel[connected local=/127.0.0.1:"), run.server);
    }

    @Test
    void watchesGrowingCollections() {
        assertTrue(run.server.contains("java.util.ArrayList(STRING),20000(INT),it.JvmProgram.handle("), run.server);
    }

    @Test
    void timesXmlParsers() {
        String xml = JvmProgram.XML.toFile().getAbsolutePath();
        assertTrue(run.server.contains("XML_DOM_PARSING " + xml) && run.server.contains("XML_SAX_PARSING " + xml), run.server);
    }
}

/** The service: two transactions doing the JDK work, then what they opened stays open for the commands. */
class JvmProgram {
    static final Path DONE = Paths.get("target", "jvm-done");
    static final Path XML = Paths.get("target", "jvm.xml");
    static final List<Object> KEEP = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        // connections complete in the backlog, without an accept
        ServerSocket server = new ServerSocket(0);
        Files.write(XML, "<a><b/></a>".getBytes());
        for (int i = 0; i < 2; i++) {
            System.out.println("handled " + new JvmProgram().handle(i, XML.toFile(), server.getLocalPort()));
        }
        AgentRun.commandBody(DONE, new byte[] {0x32, 0, 0, 0, 0});
        AgentRun.flush();
    }

    public int handle(int i, File xml, int port) throws Exception {
        KEEP.add(new FileInputStream(xml));
        // the socket list holds what it traces weakly: keep the stream
        OutputStream out = new Socket("127.0.0.1", port).getOutputStream();
        out.write(i);
        KEEP.add(out);
        SocketChannel.open(new InetSocketAddress("127.0.0.1", port)).close();
        try {
            throw new IllegalStateException("boom " + i);
        } catch (IllegalStateException expected) {
        }
        try {
            ByteBuffer.allocateDirect(4 << 20);
        } catch (OutOfMemoryError expected) {
        }
        List<Integer> list = new ArrayList<>();
        for (int k = 0; k < 20000; k++) {
            list.add(k);
        }
        KEEP.add(list);
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        SAXParserFactory.newInstance().newSAXParser().parse(xml, new DefaultHandler());
        return i;
    }
}

/** A servlet that starts a thread and hands a task to an executor, requested twice. */
class HandOverProgram {
    static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(0);
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "work", new HandOverServlet());
        context.addServletMappingDecoded("/work", "work");
        tomcat.getConnector();
        tomcat.start();
        for (int i = 0; i < 2; i++) {
            try (InputStream in = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/work").openStream()) {
                System.out.println(new String(in.readAllBytes()));
            }
        }
        AgentRun.flush();
        System.exit(0);
    }
}

class HandOverServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            Thread worker = new Thread(new HandOverJob(), "jvm-worker");
            worker.start();
            worker.join();
            HandOverProgram.POOL.submit(new HandOverTask()).get();
        } catch (Exception e) {
            throw new IOException(e);
        }
        response.getWriter().write("worked");
    }
}

class HandOverJob implements Runnable {
    @Override
    public void run() {
    }
}

class HandOverTask implements Runnable {
    @Override
    public void run() {
    }
}
