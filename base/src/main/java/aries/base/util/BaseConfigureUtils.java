/*
 * Locates the agent on disk and reads agent files from it. The agent and library directories are
 * found by searching the location of the JavaAgent class for the agent jar name. They are cached
 * in static fields after the first successful lookup and used to build the upgrade directory and
 * library file paths. getConfigFileName picks the config file from a system property, then an
 * environment variable, then a default. The upgrade directory is scanned for uploaded agent
 * packages, either to read a module's manifest version or to pick the newest uploaded version.
 */
package aries.base.util;

import aries.base.JavaAgent;
import aries.base.ProductConstants;
import aries.base.log.Logger;
import aries.util.SystemEnv;
import aries.util.SystemProperty;

import java.io.File;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Common utility class for base modules (System modules including Java Agent).
 */
public class BaseConfigureUtils {

    private static final String AGENT_FOLDER = "agent.java"; //$NON-NLS-1$

    private static final String UPGRADE_FOLDER = "upgrade";

    private static final String MANIFEST_FULL_PATH = "META-INF/MANIFEST.MF";

    private static final String AGENT_LIBRARY = SystemProperty.getProperty("jennifer.lib"); //$NON-NLS-1$

    /**
     * Set on the first successful lookup; while it is null, each getAgentPath call searches again.
     */
    private static String agentPath = null;

    /**
     * Resolved on the first getAgentLibraryPath call and kept for the life of the class.
     */
    private static String agentLibraryPath = null;

    private BaseConfigureUtils() {
    }

    public static String getUpgradePath()
    {
        // No separator is inserted here; this relies on the agent path keeping its trailing
        // separator, because getAgentPath returns the text up to the jar name.
        return getAgentPath() + UPGRADE_FOLDER;
    }

    public static String getAgentPath()
    {
        if (agentPath != null) {
            return agentPath;
        }

        try {
            String path = getAgentJarPath();
            int indexOf = path.indexOf(ProductConstants.LIB_PREFIX + ".jar"); //$NON-NLS-1$
            if (indexOf > -1) {
                // The jar path can be a list of paths such as a boot class path, and only the
                // entry holding the jar is kept; for a.jar:/opt/agent/X.jar, with X the library
                // prefix, the last separator before the jar name is at 5, giving /opt/agent/.
                int lastIndexOf = path.lastIndexOf(SystemProperty.PATH_SEPARATOR, indexOf);
                agentPath = (lastIndexOf < 0) ? path.substring(0, indexOf) : path.substring(lastIndexOf + 1, indexOf);
            }
        } catch (Exception e) {
            Logger.info("I001", e);
        }

        // Returns an empty string when the jar name is not found or the lookup fails, leaving the
        // cache null so the next call retries.
        return (agentPath != null) ? agentPath : ""; //$NON-NLS-1$
    }

    private static String getAgentJarPath()
    {
        String path = ClassUtility.getLocation(JavaAgent.class).getPath();
        // A location such as file:/opt/agent/X.jar!/ loses the five-character file: scheme and
        // everything from the ! onward.
        if (path.startsWith("file:")) { //$NON-NLS-1$
            return path.substring(5, path.indexOf('!'));
        }

        // Otherwise the boot class path is searched, which is why callers cut the jar's entry out
        // at path separators.
        return SystemProperty.SUN_BOOT_CLASS_PATH;
    }

    public static String getAgentPath(String suffix)
    {
        // A null or empty suffix returns the bare agent path.
        if (suffix == null || suffix.isEmpty()) {
            return getAgentPath();
        }

        return getAgentPath() + suffix;
    }

    /**
     * Returns the agent library path, with the given suffix appended when it is not null.
     * 
     * @return agent library path
     */
    public static String getAgentLibraryPath(String suffix)
    {
        if (agentLibraryPath == null) {
            // A non-empty library system property wins; otherwise the path is derived from the jar
            // location.
            agentLibraryPath = (!AGENT_LIBRARY.isEmpty()) ? AGENT_LIBRARY : getLibraryPath();
        }

        String libraryPath = getAgentLibraryOrNull(suffix);
        if (libraryPath != null) {
            return libraryPath;
        }

        // On Windows every backslash is doubled, so C:\agent\libs comes back as C:\\agent\\libs.
        if (SystemProperty.WINDOWS_OS) {
            return agentLibraryPath.replace("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return agentLibraryPath;
        }
    }

    private static String getAgentLibraryOrNull(String suffix) {
        // A null suffix makes getAgentLibraryPath return the library path itself.
        if (suffix == null) {
            return null;
        }

        if (SystemProperty.WINDOWS_OS) {
            // On Windows a separator is added unless the path is empty or already ends with either
            // slash, and then backslashes in both parts are doubled; e.g. C:\libs and x.dll give
            // C:\\libs\\x.dll.
            String base = (agentLibraryPath.isEmpty() || agentLibraryPath.endsWith("\\") || agentLibraryPath.endsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
                    ? agentLibraryPath : agentLibraryPath + File.separator;
            return base.replace("\\", "\\\\") + suffix.replace("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // A separator is inserted only when the path does not already end with one, so
            // /opt/libs and /opt/libs/ both give /opt/libs/a.so; for an empty path lastIndexOf
            // gives -1, which is not below -1, so only the suffix is returned.
            if (agentLibraryPath.lastIndexOf(File.separator) < (agentLibraryPath.length() - 1)) {
                return agentLibraryPath + File.separator + suffix;
            } else {
                return agentLibraryPath + suffix;
            }
        }
    }

    /**
     * Return library directory full path, taken from the location of the agent jar.
     *
     * @return library directory path
     */
    private static String getLibraryPath()
    {
        try {
            String path = getAgentJarPath();
            int indexOf = path.indexOf(ProductConstants.LIB_PREFIX + ".jar"); //$NON-NLS-1$
            if (indexOf < 0) {
                // Falls back to the relative path ../libs when the agent jar name is not on the
                // path.
                return ".." + File.separator + "libs"; //$NON-NLS-1$ //$NON-NLS-2$
            }

            int lastIndexOf = path.lastIndexOf(SystemProperty.PATH_SEPARATOR, indexOf);
            String tempPath = (lastIndexOf < 0) ? path.substring(0, indexOf) : path.substring(lastIndexOf + 1, indexOf);

            // An empty directory part, as when the jar path starts with its name, also falls back
            // to ../libs.
            return tempPath.isEmpty() ? (".." + File.separator + "libs") : tempPath; //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            Logger.info("I001", e); //$NON-NLS-1$
            // A failure yields an empty string, not the ../libs fallback.
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * jennifer.config file name setting.
     *
     * @return jennifer.config file name.
     */
    public static String getConfigFileName()
    {
        // get value from terminal
        String agentConfig = AgentProperty.getInstance().getAgentConfig();
        if (agentConfig != null && !agentConfig.isEmpty()) {
            // The system property value is trimmed; the environment value below is used as is.
            return agentConfig.trim();
        }

        // get value from environment setting
        agentConfig = SystemEnv.getEnv(ProductConstants.ENV_CONFIG_NAME);
        if (agentConfig != null && !agentConfig.isEmpty()) {
            return agentConfig;
        }

        // default value
        return ProductConstants.DEFAULT_CONFIG_FILE;
    }

    private static File getLastAgentUpload(String name)
    {
        // Returns null only when upgrade/<name> is absent; the jar inside it is not checked, so a
        // missing jar shows up as an exception when it is opened.
        File upgrade = new File(getUpgradePath() + File.separator + name);
        if (!upgrade.exists()) {
            return null;
        }

        return new File(upgrade.getAbsolutePath() + File.separator + AGENT_FOLDER + File.separator + ProductConstants.LIB_PREFIX + ".jar");
    }

    public static String findLastAgentUploadBaseModule(String name, String baseModuleName)
    {
        File file = getLastAgentUpload(name + baseModuleName);
        if (file == null) {
            return null;
        }

        // Only the main attributes of the first META-INF/MANIFEST.MF entry are read; the result is
        // null when that entry or its Specification-Version attribute is absent.
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!MANIFEST_FULL_PATH.equals(entry.getName())) {
                    continue;
                }

                Manifest manifest = new Manifest(zipFile.getInputStream(entry));
                Attributes attributes = manifest.getMainAttributes();
                return attributes.getValue("Specification-Version");
            }
        } catch (AccessControlException e) {
            Logger.trace("D013", e.getMessage());
        } catch (Exception e) {
            Logger.info("I011", e);
        }
        return null;
    }

    /**
     * Find the last uploaded agent.
     *
     * @return latest agent version, or null if none is found
     */
    public static String findLastAgentUploadOrNull()
    {
        List<String> fileNameList = new ArrayList<>();

        try {
            File[] directory = existsDirectory();

            // Each child of the upgrade directory is checked for a subfolder named AGENT_FOLDER,
            // and each one found adds at most one version to the list.
            for (File file : directory) {
                File[] libFile = listFilesWithCheckDirectory(file);
                if ((libFile == null) || (libFile.length == 0)) {
                    continue;
                }

                addFileName(libFile, fileNameList);
            }

            if (fileNameList.isEmpty()) {
                return null;
            }

            return getLastAgent(fileNameList);
        } catch (Exception e) {
            Logger.info("I011", e);
        }
        return null;
    }

    private static void addFileName(File[] files, List<String> findFileList)
    {
        for (File file : files) {
            File[] fileNames = list(file);
            // Folders with no agent jar add nothing; otherwise only the first listed jar is used
            // to derive the version.
            if ((fileNames == null) || (fileNames.length <= 0)) {
                continue;
            }

            Optional<String> version = parseVersion(fileNames[0]);
            version.ifPresent(findFileList::add);
        }
    }

    private static Optional<String> parseVersion(File file)
    {
        try {
            String path = file.getAbsolutePath();
            // The version text runs from the fixed package prefix to the character before the
            // agent folder name, which drops the separator between them; if the prefix is absent,
            // indexOf gives -1, substring throws, and the folder yields an empty result.
            int beginIndex = path.indexOf("jennifer-agent-java-");
            int endIndex = path.lastIndexOf(AGENT_FOLDER);

            return Optional.of(path.substring(beginIndex, endIndex - 1));
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
            return Optional.empty();
        }
    }

    private static File[] listFilesWithCheckDirectory(File parentFile)
    {
        // Plain files get an empty array, so the caller's null-or-empty check covers both cases.
        if (!parentFile.isDirectory()) {
            return new File[] {};
        }

        // Matches only an entry named exactly AGENT_FOLDER, so the array holds at most one File.
        return parentFile.listFiles((dir, name) -> AGENT_FOLDER.equals(name));
    }

    /**
     * Lists the agent jar files in the given directory.
     */
    private static File[] list(File f)
    {
        // Matches names that start with the library prefix and end in .jar; listFiles returns null
        // when the path cannot be listed as a directory.
        return f.listFiles((dir, name) -> name.startsWith(ProductConstants.LIB_PREFIX) && name.endsWith(".jar")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static File[] existsDirectory()
    {
        File upgrade = new File(getUpgradePath());
        // A missing upgrade directory, or one that cannot be listed, yields an empty array, so the
        // loop in findLastAgentUploadOrNull runs zero times.
        if (!upgrade.isDirectory()) {
            return new File[] {};
        }

        File[] parentFiles = upgrade.listFiles();
        if (parentFiles == null) {
            return new File[] {};
        }

        return parentFiles;
    }

    private static String getLastAgent(List<String> fileList)
    {
        // The element that AgentJarComparator places last is taken as the latest version.
        String[] fileNames = sortToArray(fileList);

        // Latest version
        String fileName = fileNames[fileNames.length - 1];
        String splitFileName = fileName.split(".jar")[0];

        // Keeps only the text after the last hyphen of the part before .jar; a name ending in
        // -5.4.3 yields 5.4.3.
        return splitFileName.substring(splitFileName.lastIndexOf("-") + 1);
    }

    private static String[] sortToArray(List<String> fileList)
    {
        String[] fileNames = fileList.toArray(new String[0]);
        Arrays.sort(fileNames, new AgentJarComparator());

        return fileNames;
    }
}
