package it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs a small program under the packaged agent (target/agent), with the data-server stand-in listening on a free
 * port, and keeps what the stand-in printed (one line a message), what the program printed and the agent's log.
 * The program calls {@link #awaitSession()} before its work, so that nothing it does is sent before the session.
 * The programs stand outside the package aries, whose classes the agent leaves alone as its own.
 */
final class AgentRun {
    private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    final String server;
    final String program;
    final String log;

    private AgentRun(String server, String program, String log) {
        this.server = server;
        this.program = program;
        this.log = log;
    }

    /**
     * @param main     the program's class (a nested class with a main method)
     * @param command  operator commands for the stand-in to send once the session exists, one after the other's
     *                 answer (level1 level2 [body hex | @file], several separated by ","), or none
     * @param config   the agent's configuration lines beside the connection settings
     */
    static AgentRun run(Class<?> main, String[] command, String... config) throws Exception {
        return run(new String[0], main, command, config);
    }

    /**
     * @param options the program's JVM options beside the agent (e.g. an --add-opens that a job needs on Java 9+)
     */
    static AgentRun run(String[] options, Class<?> main, String[] command, String... config) throws Exception {
        File agentDir = new File(System.getProperty("agent.dir"));
        Path dir = Files.createTempDirectory("aries-it");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> lines = new ArrayList<>(Arrays.asList("server_address = 127.0.0.1", "server_port = " + port,
                "domain_id = 1", "inst_id = 1", "config_dir = " + dir, "log_dir = " + dir.resolve("logs"),
                "enable_network_encrypt = false"));
        lines.addAll(Arrays.asList(config));
        Path conf = Files.write(dir.resolve("jennifer.conf"), lines);
        Path session = dir.resolve("session");

        List<String> serverCommand = new ArrayList<>(Arrays.asList(JAVA, "-cp",
                new File(agentDir, "jennifer.jar") + File.pathSeparator + classPath(agentDir, true),
                "aries.stubs.dataserver.StandInDataServer", String.valueOf(port)));
        serverCommand.addAll(Arrays.asList(command));
        Process server = new ProcessBuilder(serverCommand).redirectErrorStream(true).start();
        StringBuffer serverOut = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverOut.append(line).append('\n');
                    if (line.contains(" session: ")) {
                        Files.createFile(session);
                    }
                }
            } catch (IOException ignore) {
            }
        });
        reader.start();
        try {
            List<String> programCommand = new ArrayList<>(Arrays.asList(JAVA, "-javaagent:" + new File(agentDir, "jennifer.jar"),
                    "-Djennifer.config=" + conf, "-Dit.session=" + session));
            programCommand.addAll(Arrays.asList(options));
            programCommand.addAll(Arrays.asList("-cp", classPath(agentDir, false), main.getName()));
            Process program = new ProcessBuilder(programCommand).redirectErrorStream(true).start();
            String programOut = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            program.waitFor(2, TimeUnit.MINUTES);
            File[] logs = dir.resolve("logs").toFile().listFiles((d, name) -> name.startsWith("agent_"));
            StringBuilder log = new StringBuilder();
            for (File file : logs == null ? new File[0] : logs) {
                log.append(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            }
            return new AgentRun(serverOut.toString(), programOut, log.toString());
        } finally {
            server.destroy();
            reader.join(5000);
        }
    }

    static AgentRun run(Class<?> main, String... config) throws Exception {
        return run(main, new String[0], config);
    }

    /**
     * The test class path without the agent's own classes (the agent brings them), with the vendor stand-ins; or
     * only the data-server stand-in.
     */
    private static String classPath(File agentDir, boolean standIn) {
        String project = agentDir.getAbsoluteFile().getParentFile().getParent() + File.separator;
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> standIn ? entry.contains("aries-stubs-dataserver")
                        : !new File(entry).getAbsolutePath().startsWith(project) || entry.contains(File.separator + "it" + File.separator)
                                || entry.contains("vendors"))
                .filter(entry -> standIn || !new File(entry).getName().startsWith("aries-") || entry.contains("vendors"))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * In the program: waits until the stand-in has accepted the agent's session.
     */
    static void awaitSession() throws InterruptedException {
        File session = new File(System.getProperty("it.session"));
        for (int i = 0; i < 100 && !session.exists(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * @return the answers that the stand-in printed to the commands "level1,level2", in the order sent
     */
    List<String> answers(String command) {
        List<String> answers = new ArrayList<>();
        String[] lines = server.split("\n(?=\\d\\d:\\d\\d:\\d\\d )");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(" sending CommandRequest(" + command + ",")) {
                for (int j = i + 1; j < lines.length; j++) {
                    if (lines[j].matches("(?s).{9}(answer: |connection closed).*")) {
                        answers.add(lines[j].substring(9));
                        break;
                    }
                }
            }
        }
        return answers;
    }

    /**
     * In the program: hands the stand-in the body of its command "LEVEL1 LEVEL2 @FILE" (what only the program knows,
     * e.g. its thread and txid), which it sends then. The test deletes the file before the run.
     */
    static void commandBody(Path file, byte[] body) throws IOException {
        Files.move(Files.writeString(Paths.get(file + ".tmp"), hex(body)), file, StandardCopyOption.REPLACE_EXISTING);
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * In the program: gives the agent time to send what it measured, then ends.
     */
    static void flush() throws InterruptedException {
        Thread.sleep(2500);
    }
}
