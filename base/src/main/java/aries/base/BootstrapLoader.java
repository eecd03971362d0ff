package aries.base;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.BaseConfigureUtils;
import aries.base.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Appends the version-specific agent jars to a class loader search path at startup.
 */
public class BootstrapLoader {

    private BootstrapLoader() {}

    /**
     * Add jar to the system or bootstrap class loader search.
     *
     * @param instrumentation Instrumentation
     * @param jarfile         jar file
     */
    private static void addJarToClassPath(final Instrumentation instrumentation, final JarFile jarfile) {
        // A null jar means createJarFileOrNull could not open the file, and it has already been
        // logged.
        if (jarfile == null) {
            return;
        }
        // "_use_jvm_system_loader" picks the system loader. Otherwise the jars go to the bootstrap
        // search, which is also visible to classes loaded by the bootstrap loader.
        if (ConfigCache.getBoolean("_use_jvm_system_loader")) {
            instrumentation.appendToSystemClassLoaderSearch(jarfile);
        } else {
            instrumentation.appendToBootstrapClassLoaderSearch(jarfile);
        }
    }

    /**
     * Add agent jar files at ${agent_home}/lib to the class path.
     *
     * @param instrumentation   {@code Instrumentation}
     * @param javaVersionString default version of jar file
     */
    static void load(final Instrumentation instrumentation, String javaVersionString) {
        load(instrumentation,javaVersionString,false);
    }
    /**
     * Add agent jar files at ${agent_home}/lib to the class path.
     *
     * @param instrumentation   {@code Instrumentation}
     * @param javaVersionString default version of jar file
     */
    static void load(final Instrumentation instrumentation, String javaVersionString,boolean useNextAgent) {
        // Nothing is appended unless JavaVersion reports a version strictly greater than JAVA_V9.
        if (JavaVersion.isGreaterThan(ClassFileVersion.JAVA_V9)) {
            javaVersionString = getLastVersion(javaVersionString);
            // With useNextAgent set, the version lookup still runs but no jar is added.
            if(!useNextAgent){
                // For example, version "11" opens the file named agent path + LIB_PREFIX +
                // ".impl-11.jar".
                addJarToClassPath(instrumentation, createJarFileOrNull(ProductConstants.LIB_PREFIX + ".impl-" + javaVersionString));
            }
            if(!useNextAgent){
                addJarToClassPath(instrumentation, createJarFileOrNull(ProductConstants.LIB_PREFIX + ".rt-" + javaVersionString));
            }
        }
    }

    /**
     * Get the last version modules.
     *
     * @param javaVersionString default version
     * @return version
     */
    private static String getLastVersion(String javaVersionString){
        try {
            String temp;
            String[] controlModules = CommonUtils.geModules(true,false);
            if(controlModules.length<=0){
                return javaVersionString;
            }
            // Only the first returned module is used. Its version is the text after the last '-'
            // with ".jar" removed, so "x-control-1.2.3.jar" gives "1.2.3".
            temp = controlModules[0].substring(controlModules[0].lastIndexOf('-')+1);
            return temp.replace(".jar","");
        } catch (Exception e) {
            Logger.info(MessageId.I001, e);
        }
        return javaVersionString;
    }

    /**
     * Get the last version module.
     *
     * @param name name of module
     * @param version version
     * @return version of the module
     */
    public static String getLastVersion(String name,String version){
        try {
            String[] modules = CommonUtils.geModules(false,false);
            for(String module:modules){
                // This is a substring match and the first hit wins, so a name contained in a
                // longer module name also matches that module.
                if(module.contains(name)){
                    String result = module.substring(module.lastIndexOf('-')+1);
                    return result.replace(".jar","");
                }
            }
            // If no module matches, or on failure, the given default version is returned.
            return version;
        } catch (Exception e) {
            Logger.info(MessageId.I001, e);
        }
        return version;
    }

    /**
     * Copy stream.
     *
     * @param input      InputStream
     * @param output     OutputStream
     * @param bufferSize Buffer size
     * @return number of bytes copied
     * @throws java.io.IOException if failed copy
     */
    public static int copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        // Neither stream is closed; the caller owns both.
        byte[] buffer = new byte[bufferSize];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private static JarFile createJarFileOrNull(String jarNameWithoutExtension) {
        try {
            return new JarFile(getJarFileInAgent(jarNameWithoutExtension));
        } catch (IOException e1) {
            Logger.info(MessageId.I001, e1);
            return null;
        }
    }

    static File getJarFileInAgent(String jarNameWithoutExtension) {
        // The agent path is joined without adding a separator, so it is expected to end with one.
        return new File(BaseConfigureUtils.getAgentPath() + jarNameWithoutExtension + ".jar");
    }

    /**
     * Acquisition of Temp directory.
     *
     * @return Temp directory
     */
    static File getTempDir() {
        // The property name is the lower-case product name + ".tempdir". The result is null when
        // the property is unset or the directory does not exist.
        String tempDir = System.getProperty(ProductConstants.PRODUCT_TO_LOWERCASE + ".tempdir");
        if (null != tempDir) {
            File tempDirFile = new File(tempDir);
            if (tempDirFile.exists()) {
                return tempDirFile;
            }
            Logger.info(MessageId.I001, "Temp directory specified by " + ProductConstants.PRODUCT_TO_LOWERCASE + ".tempdir does not exist - " + tempDir);
        }
        return null;
    }


}
