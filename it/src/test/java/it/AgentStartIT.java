package it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The agent's start: the program runs as it would, the agent connects to the data server, sends its metrics and the
 * transactions of a configured service, and answers an operator command; with enable=false it stays out.
 */
class AgentStartIT {

    @Test
    void startsConnectsSendsAndAnswers() throws Exception {
        AgentRun run = AgentRun.run(StartProgram.class, new String[] {"721", "1"}, "profile_service_class = " + StartProgram.class.getName() + " handle");

        assertTrue(run.program.contains("handled 0\nhandled 2\nhandled 4\nhandled 6"), run.program);
        assertTrue(run.log.contains("Control module loading complete") && run.log.contains("Data server session is created"), run.log);
        assertTrue(run.server.contains("session: domain 1, instance 1 -> 1, agent 5.6.4.2"), run.server);
        // per-second metrics: CPU, heap by pool and the realtime record
        assertTrue(run.server.contains("raw data type 12:") && run.server.contains("raw data type 28:") && run.server.contains("record 103:"), run.server);
        // the service's transactions and their names
        assertTrue(run.server.contains("raw data type 6:") && run.server.contains("text type 4, hash"), run.server);
        assertTrue(run.server.contains(StartProgram.class.getName() + ".handle(I)I"), run.server);
        // 721/1 resets the text cache and answers true
        assertTrue(run.server.contains("answer: true"), run.server);
    }

    @Test
    void staysOutWhenDisabled() throws Exception {
        AgentRun run = AgentRun.run(StartProgram.class, "enable = false", "profile_service_class = " + StartProgram.class.getName() + " handle");

        assertTrue(run.program.contains("handled 4"), run.program);
        assertFalse(run.server.contains("connected:"), run.server);
    }
}

/** The program: a service method, handle, called a few times. Top-level, as the agent leaves nested classes alone. */
class StartProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        StartProgram program = new StartProgram();
        for (int i = 0; i < 6; i++) {
            System.out.println("handled " + program.handle(i));
        }
        AgentRun.flush();
    }

    public int handle(int i) throws InterruptedException {
        Thread.sleep(500);
        return i * 2;
    }
}
