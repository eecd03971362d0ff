package it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import aries.lang.STRINGS;
import aries.lang.TMAP;
import aries.runtime.tracer.ActiveObjectMeter;
import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * The methods of the application: configured method profiling with arguments, return values and custom methods,
 * the auto method profiler and stack sampling, the method call-stack capture by command 130 and the support
 * patches; verbose_class applies from the agent's start.
 */
class MethodsIT {

    @Test
    void profilesConfiguredMethods() throws Exception {
        AgentRun run = AgentRun.run(MethodsProgram.class, "profile_service_class = it.MethodsProgram handle",
                "profile_method_class = it.MethodsProgram work", "profile_method_param = it.MethodsProgram work{1}",
                "profile_method_return = it.MethodsProgram work", "profile_custom_class = it.MethodsProgram custom", "verbose_class = true");

        assertTrue(run.program.contains("handled 8"), run.program);
        assertTrue(run.server.contains(": it.MethodsProgram.work(Ljava/lang/String;)Ljava/lang/String;"), run.server);
        assertTrue(run.server.contains(": it.MethodsProgram.custom(I)I"), run.server);
        // the argument and the return value in the profile
        assertTrue(run.server.contains("| alpha2") && run.server.contains("| omega6"), run.server);
        // the class is loaded before the runtime module starts: verbose_class is applied by the control module's start
        assertTrue(run.log.matches("(?s).*\\] it/MethodsProgram \\d+ bytes \\d+ patch bytes 5 hk.*"), run.log);
    }

    @Test
    void ignoredMethodIsLeftAloneByArgumentCapture() throws Exception {
        AgentRun run = AgentRun.run(MethodsProgram.class, "profile_service_class = it.MethodsProgram handle",
                "profile_method_class = it.MethodsProgram work", "profile_method_param = it.MethodsProgram work{1}",
                "profile_method_ignore_class = it.MethodsProgram work");

        assertTrue(run.program.contains("handled 8") && run.server.contains("raw data type 7:"), run.program + run.server);
        assertTrue(!run.log.contains("[BCI MethodParameterPointCut]") && !run.server.contains("| alpha"), run.log + run.server);
    }

    @Test
    void profilesHotMethodsAndSamplesStacks() throws Exception {
        AgentRun run = AgentRun.run(AutoProgram.class, "profile_service_class = it.AutoProgram handle", "enable_auto_profile = true",
                "auto_profile_transaction_elapsed_time = 200", "wait_initial_time_millis_auto_stack_trace = 500", "auto_stack_trace_interval = 500");

        assertTrue(run.log.contains("auto profile method : it.AutoWork.slow"), run.log);
        // the hot method is profiled in the next transactions, the sampled stacks are sent (raw data 20)
        assertTrue(run.server.matches("(?s).*text type 1, hash -?\\d+: it.AutoWork.slow\\(I\\)I\n.*"), run.server);
        assertTrue(run.server.contains("raw data type 20:") && run.server.contains("it.AutoWork.slow(MethodsIT.java"), run.server);
    }

    @Test
    void capturesMethodStackOnCommand() throws Exception {
        Files.deleteIfExists(StackProgram.CALLED);
        TMAP targets = new TMAP();
        targets.put("profile_method_stack_class", new STRINGS(new String[] {"it.StackWork work"}));
        AgentRun run = AgentRun.run(StackProgram.class, new String[] {"130", "10", AgentRun.hex(targets.toBytes()), ",", "130", "11", "@" + StackProgram.CALLED},
                "profile_service_class = it.StackProgram handle");
        Files.deleteIfExists(StackProgram.CALLED);

        // 130/11: the target and the stack that reached it
        assertTrue(run.server.contains("it.StackWork work(STRING),it.StackWork.work(MethodsIT.java)\nit.StackProgram.handle(MethodsIT.java:"), run.server);
    }

    @Test
    void capturesMethodStackOfConfiguredTarget() throws Exception {
        Files.deleteIfExists(StackProgram.CALLED);
        AgentRun run = AgentRun.run(StackProgram.class, new String[] {"130", "11", "@" + StackProgram.CALLED},
                "profile_service_class = it.StackProgram handle", "profile_method_stack_class = it.StackWork work");
        Files.deleteIfExists(StackProgram.CALLED);

        assertTrue(run.server.contains("it.StackWork work(STRING),it.StackWork.work(MethodsIT.java)\nit.StackProgram.handle(MethodsIT.java:"), run.server);
    }

    @Test
    void makesMembersPublicAndDumpsClass() throws Exception {
        Path dump = Files.createTempDirectory("aries-dump");
        AgentRun run = AgentRun.run(PublicProgram.class, "non_public_class = it.PublicTarget",
                "non_public_member = it.PublicTarget.secret;it.PublicTarget.hidden", "dump_mode = true", "dump_class = it.PublicTarget", "dump_dir = " + dump);

        assertTrue(run.program.contains("class true, method true, field true"), run.program);
        assertTrue(new File(dump.toFile(), "it.PublicTarget.class").length() > 0 && new File(dump.toFile(), "it.PublicTarget.org.class").exists(), run.log);
    }
}

/** A service calling a profiled method (its argument and return value captured) and a custom-profiled one. */
class MethodsProgram {
    static boolean traced;

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        MethodsProgram program = new MethodsProgram();
        // the runtime module starts on its own thread once this class is patched: the calls count from the first traced one
        for (int i = 0; i < 3; i = traced ? i + 1 : 0) {
            System.out.println("handled " + program.handle(i));
        }
        AgentRun.flush();
    }

    public int handle(int i) throws InterruptedException {
        traced = ActiveObjectMeter.getInstance().isAlive();
        Thread.sleep(traced ? 0 : 200);
        return work("alpha" + i).length() + custom(i);
    }

    public String work(String s) {
        return "omega" + s.length();
    }

    public int custom(int i) {
        return i;
    }
}

/** A service whose work, in another class, stays on the stack long enough to be sampled. */
class AutoProgram {
    static boolean traced;

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        // as MethodsProgram: the transactions count from the first traced one
        for (int i = 0; i < 3; i = traced ? i + 1 : 0) {
            System.out.println("handled " + new AutoProgram().handle(i));
            Thread.sleep(1200);
        }
        AgentRun.flush();
    }

    public int handle(int i) {
        traced = ActiveObjectMeter.getInstance().isAlive();
        return new AutoWork().slow(i);
    }
}

class AutoWork {
    static volatile long sink;

    public int slow(int i) {
        for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; ) {
            sink++;
        }
        return i;
    }
}

/** Calls the target after command 130/10 has chosen it, then lets the stand-in ask for the stacks (130/11). */
class StackProgram {
    static final Path CALLED = Paths.get("target", "stack-called");

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(1500);
        System.out.println("handled " + new StackProgram().handle(1));
        AgentRun.commandBody(CALLED, new byte[1]);
        AgentRun.flush();
    }

    public int handle(int i) {
        return new StackWork().work(i);
    }
}

class StackWork {
    public int work(int i) {
        return i + 1;
    }
}

/** A package-private class with private members, made public by the configuration. */
class PublicProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        System.out.println("class " + Modifier.isPublic(PublicTarget.class.getModifiers()) + ", method "
                + Modifier.isPublic(PublicTarget.class.getDeclaredMethod("secret").getModifiers()) + ", field "
                + Modifier.isPublic(PublicTarget.class.getDeclaredField("hidden").getModifiers()));
    }
}

class PublicTarget {
    private int hidden = 7;

    private int secret() {
        return hidden;
    }
}
