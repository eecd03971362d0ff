package aries.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SimplePropertiesTest {

    @Test
    void fileLinesGiveSingleValuesAndMultiValuedKeys() throws IOException {
        String text = "# comment\n! comment = too\n\nno key line\n= no key\n"
                + "server_address = 10.0.0.1 \r\n"
                + "inst_id = 1\ninst_id = 2\n"
                + "ignore_url_prefix = /a ; /b;;\n"
                + "ignore_url_prefix = /c\n"
                + "replace_url_regex = \\\\d+\\;x C:\\dir\n"
                + "empty =\n";
        SimpleProperties p = new SimpleProperties();
        p.put("ignore_url_prefix", "/old");
        p.put("kept", "yes");
        p.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "no-such-encoding");

        assertEquals("10.0.0.1", p.getProperty("server_address"));
        assertEquals("2", p.getProperty("inst_id"));
        assertArrayEquals(new String[]{"/a", "/b", "/c"}, p.getPropertyList("ignore_url_prefix"));
        assertEquals("\\d+;x C:\\dir", p.getProperty("replace_url_regex"));
        assertArrayEquals(new String[]{"\\d+;x C:\\dir"}, p.getPropertyList("replace_url_regex", null));
        assertEquals("", p.getProperty("empty"));
        assertArrayEquals(new String[0], p.getPropertyList("empty", null));
        assertNull(p.getPropertyList("absent", null));
        assertEquals("def", p.getProperty("absent", "def"));
        assertEquals(Arrays.asList("ignore_url_prefix", "kept", "server_address", "inst_id", "replace_url_regex", "empty"),
                Collections.list(p.keys()));
    }

    @Test
    void valueEndingInABackslashIsKept() throws IOException {
        SimpleProperties p = new SimpleProperties();
        p.load(new ByteArrayInputStream("dump_dir = C:\\dumps\\\n".getBytes(StandardCharsets.UTF_8)), "UTF-8");

        assertArrayEquals(new String[]{"C:\\dumps\\"}, p.getPropertyList("dump_dir"));
    }

    @Test
    void valuesPutByTheAgentReadBackOneByOne() {
        SimpleProperties p = new SimpleProperties();
        p.put("list", new String[]{"a;b", "c\\d", ""});
        p.put("set", StringSet.createStringSet(new String[]{"x"}));
        p.put("none", new String[0]);
        p.put("number", 5);
        p.put("gone", "1");
        p.put("gone", null);

        SimpleProperties copy = new SimpleProperties();
        copy.addAll(p);
        assertArrayEquals(new String[]{"a;b", "c\\d"}, copy.getPropertyList("list"));
        assertArrayEquals(new String[]{"x"}, copy.getPropertyList("set"));
        assertTrue(copy.containsKey("none"));
        assertArrayEquals(new String[0], copy.getPropertyList("none", null));
        assertEquals("5", copy.getProperty("number"));
        assertFalse(copy.containsKey("gone"));
    }

    @Test
    void embeddedConfigIsReadFromTheJarEntry(@TempDir File dir) throws IOException {
        File jar = new File(dir, "jennifer.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("config/jennifer.ctr.ini"));
            out.write("enable_x = true\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("true", new SimpleProperties(jar, "config/jennifer.ctr.ini").getProperty("enable_x"));
        assertTrue(new SimpleProperties(jar, "config/other.ini").isEmpty());
        assertTrue(new SimpleProperties(new File(dir, "missing.jar"), "config/jennifer.ctr.ini").isEmpty());
    }
}
