package aries.base;

import aries.base.loader.ClassLoaderFactory;
import aries.base.util.BaseConfigureUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The module class loaders over the jars of the agent directory. */
class ModuleLoadingTest {
    @TempDir
    static File agentDir;

    @Test
    void loadsTheNewestModuleJarsAndOneExtensionLoaderPerApplicationLoader() throws Exception {
        setAgentDir(agentDir);
        jar("jennifer.impl-5.6.4.2.jar", "old control", null);
        jar("jennifer.impl-5.6.10.0.jar", "new control", null);
        jar("jennifer.rt-5.6.4.2.jar", "runtime", "aries/base/vm/SocketStream.class");
        jar("jennifer.lettuce-5.6.4.2.jar", "lettuce", null);

        assertEquals("new control", module(ClassLoaderFactory.getControl(null)));
        ClassLoader runtime = ClassLoaderFactory.getRuntime(null);
        assertEquals("runtime", module(runtime));

        ClassLoader app = new URLClassLoader(new URL[0], null);
        ClassLoader lettuce = ClassLoaderFactory.getLettuce(app);
        assertSame(app, lettuce.getParent());
        assertSame(lettuce, ClassLoaderFactory.getLettuce(app));
        assertNotSame(lettuce, ClassLoaderFactory.getLettuce(new URLClassLoader(new URL[0], null)));
        assertEquals("lettuce", module(lettuce));
        // the extension sees the runtime module's classes behind the application's
        assertSame(runtime, lettuce.loadClass("aries.base.vm.SocketStream").getClassLoader());
        assertThrows(ClassNotFoundException.class, () -> lettuce.loadClass("aries.base.vm.NoSuchClass"));
    }

    static void setAgentDir(File dir) throws Exception {
        Field agentPath = BaseConfigureUtils.class.getDeclaredField("agentPath");
        agentPath.setAccessible(true);
        agentPath.set(null, dir.getPath() + File.separator);
    }

    private static void jar(String name, String module, String copiedClass) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(agentDir, name)))) {
            out.putNextEntry(new JarEntry("module.txt"));
            out.write(module.getBytes(StandardCharsets.UTF_8));
            if (copiedClass != null) {
                out.putNextEntry(new JarEntry(copiedClass));
                try (InputStream in = ModuleLoadingTest.class.getResourceAsStream("/" + copiedClass)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    private static String module(ClassLoader loader) throws Exception {
        try (Scanner scanner = new Scanner(loader.getResourceAsStream("module.txt"), "UTF-8")) {
            return scanner.nextLine();
        }
    }
}
