package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * Servlet service transactions in an embedded Tomcat 9 (javax.servlet): the transaction named by the URL, the
 * topology and GUID headers between two tiers, admission control, the async servlet and a WAR deployment.
 */
class ServletIT {

    @Test
    void servletTransactionNamedByUrl() throws Exception {
        AgentRun run = AgentRun.run(ShopProgram.class);

        assertTrue(run.program.contains("/hello: 200 hello"), run.program);
        assertTrue(run.server.matches("(?s).*text type 4, hash -?\\d+: /hello\n.*") && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void twoTiersCarryTheTopologyKeyAndGuid() throws Exception {
        // the key goes into sun.net.www.MessageHeader, which Java 9+ opens only on request
        AgentRun run = AgentRun.run(new String[] {"--add-opens=java.base/sun.net.www=ALL-UNNAMED"}, ShopProgram.class, new String[0],
                "enable_guid_from_txid = true");

        // the callee got the caller's key and GUID and answers with the key it took as incoming
        assertTrue(Pattern.compile("/front: 200 front\\(200 back key=(-?\\d+) guid=-?\\d+ key=\\1\\)").matcher(run.program).find(), run.program);
        assertTrue(run.server.contains(": URL_CONNECTION (url=http://127.0.0.1:"), run.server);
    }

    @Test
    void rejectsWhatThePriorityLimitLeavesOut() throws Exception {
        AgentRun run = AgentRun.run(ShopProgram.class, "limit_number_of_active_service = 0", "high_priority_url_for_plc_group = 1 1;/hello");

        assertTrue(run.program.contains("/hello: 200 hello\n/hello: 200 hello\n/front: 200 Workload is so high"), run.program);
        assertTrue(run.server.matches("(?s).*text type 3, hash -?\\d+: PLC REJECTED: limit number of active service = 0.*"), run.server);
    }

    @Test
    void asyncServletDispatchIsTraced() throws Exception {
        // the async servlet trace follows the internal context that enable_reactor keeps
        AgentRun run = AgentRun.run(ShopProgram.class, "enable_async_servlet = true", "enable_reactor = true");

        assertTrue(run.program.contains("/async: 200 hello"), run.program);
        assertTrue(run.log.contains("[BCI AsyncServletPointCut] org.apache.catalina.core.AsyncContextImpl.dispatch") && run.log.contains("[AST.onComplete]"), run.log);
        assertTrue(run.server.contains(": /hello+async"), run.server);
    }

    @Test
    void warDeploymentIsSent() throws Exception {
        AgentRun run = AgentRun.run(WarDeployProgram.class);

        assertTrue(run.program.contains("deployed: true"), run.program);
        assertTrue(run.server.contains("raw data type 9:") && run.server.contains("raw data type 10:"), run.server);
    }
}

/** The program: a Tomcat with one servlet under four paths, requested by the program itself. */
class ShopProgram {
    static int port;

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(0);
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Context context = tomcat.addContext("", null);
        for (String path : new String[] {"/hello", "/front", "/back", "/async"}) {
            Tomcat.addServlet(context, path.substring(1), new ShopServlet()).setAsyncSupported(true);
            context.addServletMappingDecoded(path, path.substring(1));
        }
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
        for (String path : new String[] {"/hello", "/hello", "/front", "/async"}) {
            System.out.println(path + ": " + get(path));
        }
        AgentRun.flush();
        tomcat.stop();
    }

    static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        String key = connection.getHeaderField("X-J_HTTP_TUID_");
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + new String(in.readAllBytes()).trim() + (key == null ? "" : " key=" + key);
        }
    }
}

class ShopServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        if (path.equals("/front")) {
            response.getWriter().print("front(" + ShopProgram.get("/back") + ")");
        } else if (path.equals("/back")) {
            response.getWriter().print("back key=" + request.getHeader("X-J_HTTP_TUID_") + " guid=" + request.getHeader("_J_GUID_"));
        } else if (path.equals("/async") && request.getDispatcherType() == DispatcherType.REQUEST) {
            AsyncContext async = request.startAsync();
            async.dispatch("/hello");
        } else {
            response.getWriter().print("hello");
        }
    }
}

/** The program: a Tomcat host whose HostConfig deploys a WAR dropped into its appBase. */
class WarDeployProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        File base = Files.createTempDirectory("tomcat").toFile();
        File webapps = new File(base, "webapps");
        webapps.mkdirs();
        try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(webapps, "shop.war")))) {
            war.putNextEntry(new ZipEntry("index.jsp"));
            war.write("<%= 1 %>".getBytes());
            war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            war.write("<web-app/>".getBytes());
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.getHost().setAppBase(webapps.getPath());
        tomcat.getHost().addLifecycleListener(new HostConfig());
        tomcat.start();
        System.out.println("deployed: " + (tomcat.getHost().findChild("/shop") != null));
        AgentRun.flush();
        tomcat.stop();
    }
}
