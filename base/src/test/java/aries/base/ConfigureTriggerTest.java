package aries.base;

import aries.base.config.ConfigCache;
import aries.base.util.AgentProperty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** A change of the configuration file is applied while the agent runs (ModuleManager.trigger, every second). */
class ConfigureTriggerTest {
    @TempDir
    static File dir;

    @Test
    void appliesTheChangedFileAtTheNextTrigger() throws Exception {
        ModuleLoadingTest.setAgentDir(dir);
        File conf = new File(dir, "jennifer.conf");
        write(conf, "server_port = 5001\n");
        System.setProperty("jennifer.config", conf.getPath());
        AgentProperty.getInstance().init();
        Configure.getInstance().loadConfig();
        assertEquals(5001, ConfigCache.getInt("server_port"));
        assertTrue(JavaAgent.enable());

        write(conf, "server_port = 5002\nenable = false\n");
        conf.setLastModified(conf.lastModified() + 2000);
        Thread.sleep(3100); // the file is read at most every 3 seconds
        ModuleManager.trigger();
        try {
            assertEquals(5002, ConfigCache.getInt("server_port"));
            assertFalse(JavaAgent.enable());
        } finally {
            System.clearProperty("jennifer.config");
            ConfigCache.put("enable", true);
            JavaAgent.setEnable(true);
        }
    }

    private static void write(File file, String text) throws Exception {
        String dirs = "config_dir = " + dir + "\nlog_dir = " + dir + "\nservice_dump_dir = " + dir + "\n";
        Files.write(file.toPath(), (dirs + text).getBytes(StandardCharsets.UTF_8));
    }
}
