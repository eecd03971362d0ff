/*
 * Extracts the agent's bundled jar resources to temporary files and maps each versioned jar name
 * to a file. The constructor of the single INSTANCE appends the implementation version to each
 * internal name, reads "<name>.jar" through the platform class loader and copies it into
 * BootstrapLoader's temp directory. A failed extraction is logged and recorded as null.
 * getJarFileInAgent reads that map first and falls back to a path under the agent directory.
 */
package aries.base;

import aries.base.log.Logger;
import aries.base.util.BaseConfigureUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EmbeddedJarFiles {

    /**
     * Base names only; the constructor appends "-" and the implementation version before any
     * lookup.
     */
    private static final String[] INTERNAL_JAR_FILE_NAMES = new String[] {
            "jennifer.impl",
            "jennifer.rt",
    };

    public static final EmbeddedJarFiles INSTANCE = new EmbeddedJarFiles();

    /**
     * Keyed by versioned name without ".jar". A value may be null when extraction failed, which
     * getJarFileInAgent treats like a missing key.
     */
    private final Map<String, File> embeddedJarFiles;
    private final String[] internalJarFileNames;
    private final Version baseModueVersion;

    private EmbeddedJarFiles() {
        this(INTERNAL_JAR_FILE_NAMES);
    }

    private EmbeddedJarFiles(String[] internalJarFileNames) {
        this.embeddedJarFiles = new HashMap<String, File>();
        this.internalJarFileNames = internalJarFileNames;
        this.baseModueVersion = AgentVersion.getInstance();
        for (String jarFileName : internalJarFileNames) {
            // For a base name X and version 1.2.3 the key is "X-1.2.3" and the resource read is
            // "X-1.2.3.jar".
            String jarFileNameWithVersion = jarFileName + "-" + baseModueVersion.getImplementationVersion();
            // load already puts the file under this key on success; this put also stores null on
            // failure, so every versioned name ends up as a key.
            embeddedJarFiles.put(jarFileNameWithVersion, loadOrNull(jarFileNameWithVersion));
        }
    }

    private File loadOrNull(String jarNameWithoutExtensions) {
        try {
            return load(jarNameWithoutExtensions);
        } catch (IOException exception) {
            Logger.info("I001", exception);
            return null;
        }
    }

    private File load(String jarNameWithoutExtension) throws IOException {
        ClassLoader classLoader = Java9.getPlatformClassLoaderOrNull();
        // A null loader and a missing resource both lead to FileNotFoundException, which
        // loadOrNull logs and turns into null.
        InputStream inputStream = classLoader != null ? classLoader.getResourceAsStream(jarNameWithoutExtension + ".jar") : null;
        if (inputStream == null) {
            throw new FileNotFoundException(jarNameWithoutExtension + ".jar");
        }
        FileOutputStream outputStream = null;
        try {
            // createTempFile inserts a generated part between prefix and suffix, so repeated runs
            // don't collide; deleteOnExit removes the copy when the JVM exits.
            File file = File.createTempFile(jarNameWithoutExtension, ".jar", BootstrapLoader.getTempDir());
            file.deleteOnExit();
            outputStream = new FileOutputStream(file);
            BootstrapLoader.copy(inputStream, outputStream, 8096);
            embeddedJarFiles.put(jarNameWithoutExtension, file);
            return file;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * The agent path is joined with no separator added, so it must already end with one. The
     * fallback File is not checked for existence.
     */
    File getJarFileInAgent(String jarNameWithoutExtension) {
        File file = embeddedJarFiles.get(jarNameWithoutExtension);
        if (file != null) {
            return file;
        }
        return new File(BaseConfigureUtils.getAgentPath() + jarNameWithoutExtension + ".jar");
    }
}
