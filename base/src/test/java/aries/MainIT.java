package aries;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** `java -jar jennifer.jar` prints the build information from the packaged agent's manifest. */
class MainIT {

    @Test
    void printsBuildInformationOfThePackagedAgent() throws Exception {
        File jar = new File(System.getProperty("agent.dir"), "jennifer.jar");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getPath())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String printed = out.toString("UTF-8");
        assertTrue(process.waitFor() == 0, printed);
        assertTrue(printed.startsWith("Jennifer5"), printed);
        assertTrue(printed.contains("Agent Implementation Version : 5.6.4.2"), printed);
        assertTrue(printed.contains("Agent Specification Version : 5.6.4.2"), printed);
        assertTrue(printed.matches("(?s).*Created-By : aries build .* \\(Build-Time : \\d{4}-\\d\\d-\\d\\d .*"), printed);
    }
}
