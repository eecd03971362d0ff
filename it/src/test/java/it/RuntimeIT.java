package it;

import static it.ControlCommandsIT.commands;
import static it.ControlCommandsIT.c;
import static it.ControlCommandsIT.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime module at work: the commands it answers once a configured service runs (ActiveService 500 and
 * AgentRuntimeConfigHandler 120), the metrics the agent sends every second, and a change of the configuration file
 * applied while the agent runs.
 */
class RuntimeIT {
    private static AgentRun run;

    @BeforeAll
    static void run() throws Exception {
        Files.deleteIfExists(ServiceProgram.BODY);
        String body = "@" + ServiceProgram.BODY;
        run = AgentRun.run(ServiceProgram.class, commands("500 20 " + body, "500 51 " + body, "500 70 " + body, "500 80 " + body,
                "500 20 " + body, "500 90 " + body, "500 60 " + body, c("120 102", "datasource_jmx_server", new String[] {"none"}),
                "500 30 " + body, "500 20 " + body, "599 1"), "profile_service_class = it.ServiceProgram serve");
        Files.deleteIfExists(ServiceProgram.BODY);
    }

    @Test
    void answersActiveServiceCommands() {
        // detail, profiles, priority, suspend (the detail shows it), resume, interrupt, kill
        List<String> details = run.answers("500,20");
        assertTrue(details.get(0).contains("serviceName=it.ServiceProgram.serve()Z, elapsed=") && details.get(1).contains("threadSuspended=true"), run.server);
        assertTrue(run.answers("500,51").get(0).matches("answer: \\d+ bytes, not one TYPE"), run.server);
        assertTrue(run.log.contains("worker thread setPriority (2)") && run.log.contains("worker thread resume"), run.log);
        assertTrue(run.program.contains("interrupted") && !run.program.contains("served"), run.program);
        assertTrue(run.server.matches("(?s).*text type 3, hash -?\\d+: THREAD KILLED BY USER : worker\\(.*"), run.server);
        // the killed service is gone; the runtime's dispatcher knows no 599
        assertEquals("answer: true, answer: (no body), answer: not available",
                String.join(", ", run.answers("500,30").get(0), details.get(2), run.answers("599,1").get(0)), run.server);
        // 120/102 also reaches the runtime: the datasource monitor is prepared again
        assertTrue(run.log.contains("DataSourceRecorder.prepare jmx server none"), run.log);
    }

    @Test
    void sendsMetricsEverySecond() {
        // every second: CPU (401), heap (406), threads (410), throughput (601), GC, heap by pool, the active services
        assertTrue(count(run.server, "record 103: .* 401=.* 406=.* 410=") >= 3 && count(run.server, "record 103: .* 601=") >= 3, run.server);
        for (int type : new int[] {12, 17, 18, 19, 28, 5}) {
            assertTrue(count(run.server, "raw data type " + type + ": ") >= 3, type + "\n" + run.server);
        }
        assertTrue(count(run.server, "raw data type 5: [1-9]\\d\\d+ bytes") >= 1, run.server);
    }

    @Test
    void appliesChangedConfigurationFile() throws Exception {
        Files.deleteIfExists(LateProgram.BODY);
        AgentRun late = AgentRun.run(LateProgram.class, commands("120 106 @" + LateProgram.BODY), new String[0]);
        Files.deleteIfExists(LateProgram.BODY);

        // 120/106 after the reload shows the new service, and the class loaded afterwards is one
        assertTrue(late.answers("120,106").get(0).contains("profile_service_class=it.LateService run"), late.server);
        assertTrue(late.server.contains("raw data type 6:") && late.server.matches("(?s).*text type 4, hash -?\\d+: it.LateService.run\\(\\)V.*"), late.server);
    }

    private static long count(String text, String regex) {
        return Pattern.compile(regex).matcher(text).results().count();
    }
}

/** The program: adds a service to its configuration file, waits for the agent to reload it, then calls the service. */
class LateProgram {
    static final Path BODY = Paths.get("target", "late-body.hex");

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Files.writeString(Paths.get(System.getProperty("jennifer.config")), "profile_service_class = it.LateService run\n", StandardOpenOption.APPEND);
        Thread.sleep(4500);
        AgentRun.commandBody(BODY, map().toBytes());
        for (int i = 0; i < 3; i++) {
            new LateService().run();
        }
        AgentRun.flush();
    }
}

class LateService {
    public void run() throws InterruptedException {
        Thread.sleep(200);
    }
}
