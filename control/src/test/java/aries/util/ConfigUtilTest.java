package aries.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class ConfigUtilTest {

    @Test
    void configFileIsRewrittenInPlaceAndReadsBack(@TempDir File dir) throws IOException {
        String file = new File(dir, "jennifer.conf").getPath();
        assertTrue(ConfigureUtils.saveText(file, "# head\r\nserver_address = 1.2.3.4\ninst_id = 1\nother = x\ninst_id = 9\n", "UTF-8"));

        ConfigUtil config = new ConfigUtil(ConfigureUtils.loadConfigText(file, "NO_SUCH_ENV", "missing.conf", "UTF-8"));
        assertTrue(config.isNotNull("server_address"));
        assertFalse(config.isNotNull("absent"));
        config.update("inst_id", "7");
        config.update("urls", new String[]{"/a;1", "C:\\x"});
        config.remove("other");
        assertTrue(ConfigureUtils.storeConfigText(file, "NO_SUCH_ENV", "missing.conf", config.getFullString(), "UTF-8"));

        String text = ConfigureUtils.loadText(file, "UTF-8");
        String nl = System.lineSeparator();
        assertEquals("# head" + nl + "server_address = 1.2.3.4" + nl + "inst_id = 7" + nl + "urls = /a\\;1;C:\\\\x" + nl, text);
        SimpleProperties p = new SimpleProperties();
        p.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("7", p.getProperty("inst_id"));
        assertArrayEquals(new String[]{"/a;1", "C:\\x"}, p.getPropertyList("urls"));
        assertEquals("", ConfigureUtils.loadText(new File(dir, "none").getPath(), "UTF-8"));
    }
}
