package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import aries.lang.BOOL;
import aries.lang.BYTE;
import aries.lang.INT;
import aries.lang.INTS;
import aries.lang.LONG;
import aries.lang.LONG_BYTES;
import aries.lang.STRINGS;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TYPE;
import aries.lang.util.TypeConverter;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control module's operator commands (ControlRequestDispatcher), sent by the stand-in one after another in one
 * run of a service; from 632/20 on they wait for the body that the service hands over (its thread).
 */
class ControlCommandsIT {
    private static final String LOG = "agent_instrument_1_1.log";
    private static AgentRun run;

    @BeforeAll
    static void run() throws Exception {
        Files.deleteIfExists(ServiceProgram.BODY);
        TLIST guid = new TLIST();
        guid.add(map("languageType", (byte) 1, "useReturnForExtraction", true, "parameterIndexForExtraction", new INTS(new int[] {0}),
                "fullMethodDescription", "it.ServiceProgram.serve()Z"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("agent.java/jennifer.jar"));
        }
        run = AgentRun.run(ServiceProgram.class, commands("120 105", c("120 107", "profile_method_class", new String[] {"it.ServiceProgram x"}),
                "170 30", c("105 10", "pendingAdvancedAgentOptionsOrEmpty", new TLIST()), "170 30",
                c("120 102", "max_number_of_text", new String[] {"30000"}), "120 70 " + hex(guid), "120 106",
                c("130 10", "profile_method_stack_class", new String[] {"it.ServiceProgram serve"}), "632 20 @" + ServiceProgram.BODY,
                "632 10", "130 11", c("130 12", "keys", 1L), "130 11", c("130 13", "keys", 1L), "130 11", "130 30",
                c("150 10", "class", "it.ServiceProgram"), "150 20", c("160 70", "clazz", "it.ServiceProgram"),
                c("160 35", "collection_minimum_trace_count", 200), c("170 23", "fileName", LOG),
                c("170 34", "fileName", LOG, "direction", "forward", "size", 30L, "offset", 0L, "isJenniferLog", true),
                c("170 24", "fileName", LOG), "170 22", c("170 33", "fileName", "jennifer.conf"),
                c("170 25", "searchType", (byte) 1, "keyword", "ServiceProg", "countLimit", 5, "onlyProfilable", false),
                c("170 28", "stime", 0L, "etime", Long.MAX_VALUE, "directoryName", "/tmp", "countLimit", 5), "170 31",
                c("140 30", "fileName", "jennifer-agent-java-5.6.4.3.zip", "data", zip.toByteArray()), "170 21", "180 10", "190 10"),
                "profile_service_class = it.ServiceProgram serve");
    }

    @AfterAll
    static void removeUpload() throws Exception {
        Files.deleteIfExists(ServiceProgram.BODY);
        for (String name : new String[] {"upgrade", "libs", "ext"}) { // the upload, and the empty directories it made
            Path dir = Paths.get(System.getProperty("agent.dir"), name);
            try (Stream<Path> files = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
                files.sorted(Comparator.reverseOrder()).filter(f -> name.equals("upgrade") || Files.isDirectory(f)).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    void pendsAppliesAndShowsConfiguration() {
        // 105 the own settings, 107 pends an option (170/30: pending), 105/10 applies it, 102 sets one that needs a restart
        answer("120,105", 0, "profile_service_class=it.ServiceProgram serve");
        assertTrue((run.answers("120,107") + "" + run.answers("170,30")).equals("[answer: 1][answer: 1, answer: 0]"), run.server);
        answer("120,102", 0, "answer: [max_number_of_text]");
        answer("120,106", 0, "profile_method_class=it.ServiceProgram x");
        answer("120,106", 0, "max_number_of_text=30000");
        answer("120,106", 0, "service_guid_param=it.ServiceProgram serve()Z{1}");
    }

    @Test
    void capturesAndDropsMethodStacksAndTracesCollections() {
        answer("130,11", 0, "it.ServiceProgram serve(STRING),it.ServiceProgram.serve(ControlCommandsIT.java)");
        answer("130,11", 1, "it.ServiceProgram serve(STRING),null(NULL)");
        answer("130,11", 2, "answer: {['key','time','name','stack']}");
        assertTrue(run.log.contains("RT Class redefine java.util.ArrayList"), run.log);
    }

    @Test
    void findsClassJarAndEnvironment() {
        answer("150,10", 0, "test-classes/it/ServiceProgram.class");
        answer("150,20", 0, "[jennifer.config(TINY_STRING),java(TINY_STRING),");
    }

    @Test
    void givesBytecodeAndChangesCollectionSettings() {
        answer("160,70", 0, "not decodable: aries.exception.AriesRuntimeException: Unknown type code=-54"); // 0xCAFEBABE
        // 35 writes the setting into the configuration file, which the agent reloads
        assertTrue(run.log.contains("changed option value : collection_minimum_trace_count, before = [10000], after = [200]"), run.log);
    }

    @Test
    void readsAndDeletesFilesAndSearchesClasses() {
        answer("170,23", 0, "[BCI ServicePointCut] it.ServiceProgram.serve()Z");
        answer("170,34", 0, "answer: {startOffset=0, endOffset=30, data=byte[]}");
        answer("170,24", 0, "answer: true");
        answer("170,22", 0, "agent_20");
        assertTrue(!run.answers("170,22").get(0).contains(LOG), run.server);
        answer("170,33", 0, "server_address = 127.0.0.1");
        answer("170,25", 0, "{className=it.ServiceProgram, super={className=java.lang.Object");
        answer("170,28", 0, "answer: {count=0, limitedList=[], searchModifiedFileResultCode=4}"); // /tmp is restricted
        answer("170,31", 0, "java.version=");
    }

    @Test
    void uploadsAgentForUpgrade() {
        answer("140,30", 0, "answer: true");
        answer("170,21", 0, "answer: {version=5.6.4.3");
    }

    @Test
    void listsServletFilters() {
        answer("180,10", 0, "it.CommandFilter");
    }

    @Test
    void showsJvmStatus() {
        answer("190,10", 0, "[JVM Memory(STRING),Heap Max(STRING),");
    }

    @Test
    void listsAndDetailsThreads() {
        answer("632,10", 0, "name=worker, state=");
        answer("632,20", 0, "it.ServiceProgram.serve(ControlCommandsIT.java:");
    }

    private static void answer(String command, int index, String part) {
        assertTrue(run.answers(command).get(index).contains(part), run.server);
    }

    /** Commands "level1 level2 [body]" as the stand-in's arguments. */
    static String[] commands(String... commands) {
        return String.join(" , ", commands).split(" ");
    }

    /** A TMAP of keys and values: String, String[], Integer, Long, Byte, Boolean, byte[] or a TYPE. */
    static TMAP map(Object... keysAndValues) {
        TMAP map = new TMAP();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            map.put((String) keysAndValues[i], v instanceof String ? TypeConverter.toSTRING((String) v) : v instanceof String[] ? new STRINGS((String[]) v)
                    : v instanceof Integer ? new INT((Integer) v) : v instanceof Long ? new LONG((Long) v) : v instanceof Byte ? new BYTE((Byte) v)
                    : v instanceof Boolean ? new BOOL((Boolean) v) : v instanceof byte[] ? new LONG_BYTES((byte[]) v) : (TYPE) v);
        }
        return map;
    }

    static String hex(TYPE body) {
        return AgentRun.hex(body.toBytes());
    }

    /** A command "level1 level2" with a TMAP body of these keys and values. */
    static String c(String command, Object... keysAndValues) {
        return command + " " + hex(map(keysAndValues));
    }
}

/** A service on a thread of its own; after a while it hands over its thread, txid and a priority, then waits twice. */
class ServiceProgram {
    static final Path BODY = Paths.get("target", "service-body.hex");

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread worker = new Thread(() -> {
            try {
                while (!new ServiceProgram().serve()) {
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                System.out.println("serve: " + e);
            }
        }, "worker");
        worker.start();
        worker.join();
        AgentRun.flush();
    }

    /** @return false when it ran without a transaction, before the runtime module was started */
    public boolean serve() throws Exception {
        ActiveObject active = ActiveObjectMeter.getInstance().getOrNull();
        if (active == null) {
            return false;
        }
        new CommandFilter();
        Thread.sleep(1500);
        Thread thread = Thread.currentThread();
        AgentRun.commandBody(BODY, ControlCommandsIT.map("thread", thread.hashCode(), "txid", active.txid, "id", thread.getId(), "priority", 2).toBytes());
        for (int i = 0; i < 2; i++) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                System.out.println("interrupted");
            }
        }
        System.out.println("served");
        return true;
    }
}

/** A servlet filter of the application, for 180/10. */
class CommandFilter implements javax.servlet.Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
    }
}
