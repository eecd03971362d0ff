/*
 * Turns an intercepted deployment call into trace data. getWasType matches the runtime class of
 * the intercepted object, and in one case of its arguments, to a DeployWasType, and a matching
 * DeployTrace is built and prepared. The server-specific tracers then call back into the static
 * helpers here. Those helpers send the DeployEvent first, then walk the archive's entries,
 * classify each by name, read contents only for text and class types, and send one DeployResource
 * per entry that yields contents. The same class reads and writes the persisted map of each
 * deployed file's last size and modification time.
 */
package aries.control.tracer.impl.deploy;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.util.FileObjectStreamUtil;
import aries.lang.record.DeployEvent;
import aries.lang.record.DeployResource;
import aries.nio.ThreadUtil;
import aries.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonDeployTrace {

    private CommonDeployTrace() {
    }

    /**
     * Never returns null. A tracer whose prepare fails is replaced by NotReadyDeployTrace, which
     * sends nothing. The unsupported case keeps its own tracer, because
     * NotSupportDeployTrace.prepare always returns true and only logs.
     */
    public static DeployTrace getDeployTraceImpl(DeployEventWithParameterAndReturn deployEventWithParameterAndReturn) {
        DeployWasType type = getWasType(deployEventWithParameterAndReturn.parameter);
        DeployTrace deployTracer = getDeployTraceImpl(type);
        boolean prepare = deployTracer.prepare(deployEventWithParameterAndReturn);
        if (prepare) {
            Logger.debug("I018", "Ready to trace deploy(" + type + ")");
            return deployTracer;
        }
        return new NotReadyDeployTrace();
    }

    /**
     * Creates a new instance on each call, so per-instance state set by prepare is never shared
     * between deployments.
     */
    static DeployTrace getDeployTraceImpl(DeployWasType type) {
        DeployTrace deployTracer;
        switch (type) {
            case TOMCAT56:
                deployTracer = new Tomcat56DeployTrace();
                break;
            case TOMCAT78:
                deployTracer = new Tomcat78DeployTrace();
                break;
            case JEUS:
                deployTracer = new JeusDeployTrace();
                break;
            case WEBLOGIC:
                deployTracer = new WebLogicDeployTrace();
                break;
            case WEBSPHERE85:
                deployTracer = new WebSphere85DeployTrace();
                break;

            default:
                deployTracer = new NotSupportDeployTrace();
                break;
        }
        return deployTracer;
    }

    /**
     * Matching is by exact class-name equality, so a subclass or proxy of a listed class gives
     * NOT_SUPPORTED.
     */
    private static DeployWasType getWasType(Parameter parameter) {
        String injectionPointClassName = parameter.getThis().getClass().getName();
        // Both variants share the TOMCAT_56 receiver. An argument whose class is TOMCAT_78 marks
        // the newer variant; otherwise the older one is assumed. Null arguments are skipped.
        if (injectionPointClassName.equals(InjectionPointForDeployTrace.TOMCAT_56)) {
            Object[] values = parameter.getValues();
            for (Object value : values) {
                if (value != null && value.getClass().getName().equals(InjectionPointForDeployTrace.TOMCAT_78)) {
                    return DeployWasType.TOMCAT78;
                }
            }
            return DeployWasType.TOMCAT56;
        }
        if (injectionPointClassName.equals(InjectionPointForDeployTrace.JEUS)) {
            return DeployWasType.JEUS;
        }
        if (injectionPointClassName.equals(InjectionPointForDeployTrace.WEBLOGIC_BASE)
                || injectionPointClassName.equals(InjectionPointForDeployTrace.WEBLOGIC_EAR)
                || injectionPointClassName.equals("weblogic.ejb.container.deployer.EJBDeployment")
                || injectionPointClassName.equals(InjectionPointForDeployTrace.WEBLOGIC_WAR)) {
            return DeployWasType.WEBLOGIC;
        }
        if (injectionPointClassName.equals(InjectionPointForDeployTrace.WEBSPHERE_85)) {
            return DeployWasType.WEBSPHERE85;
        }
        return DeployWasType.NOT_SUPPORTED;
    }

    /**
     * The event is sent before any resource, and only when it is non-null. Callers fill in the
     * event's file fields beforehand, because sendEvent marshals the event at once.
     */
    static void extractDeployingResourceAndSendWithDeployEvent(DeployEvent event, ZipFile file) {
        if (event != null) {
            DeployDataSender.getInstance().sendEvent(event);
        }
        if (file != null) {
            extractDeployingResourceAndSend(event, file);
        }
    }

    private static void extractDeployingResourceAndSend(DeployEvent event, ZipFile zipFile) {
        Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
        int index = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            byte resourceType = getResourceType(entry.getName());
            byte[] classFileByte = extractResource(zipFile, entry);
            // Pauses before the first entry and then before every tenth one. With 25 entries,
            // index runs 0 to 24 and the sleeps happen at 0, 10 and 20.
            if (index++ % 10 == 0) {
                ThreadUtil.sleep(100);
            }
            sendResource(event, entry.getName(), entry.getTime(), entry.getSize(), resourceType, classFileByte);
        }
    }

    static void sendResource(DeployEvent event, String resourceName, long lastModified, long size, byte resourceType, byte[] classFileByte) {
        // The type decides what is sent. Other files (type 20) get null contents and are dropped.
        // A class file gets an empty string plus its raw bytes. Text types get their bytes
        // decoded.
        String contents = getContentsOrNull(resourceType, classFileByte);
        if (contents != null) {
            DeployResource deployResource = new DeployResource(event.key, resourceName, contents, lastModified, resourceType, size);
            // class file
            if (resourceType == 1) {
                deployResource.binaryResourceTypeOfClassOrNull = classFileByte;
            }
            DeployDataSender.getInstance().sendResource(deployResource);
        }
    }

    /**
     * This method can return empty byte array
     */
    private static byte[] extractResource(ZipFile file, ZipEntry entry) {
        // A read failure becomes an empty array, so an unreadable entry still yields a resource
        // with empty contents instead of stopping the walk over the archive.
        try {
            return getNullableJarEntryBytes(file, entry);
        } catch (IOException e) {
            Logger.debug("D010", e);
            return new byte[0];
        }
    }

    /**
     * This method can throw IOException and can return empty byte array or null
     */
    private static byte[] getNullableJarEntryBytes(ZipFile war, ZipEntry entry) throws IOException {
        // Only types accepted by includeContents are read. Type 20 maps to null, and every other
        // type, such as jar, war or directory, maps to an empty array.
        byte resourceType = getResourceType(entry.getName());
        if (includeContents(resourceType)) {
            return FileUtil.readAll(war.getInputStream(entry));
        }
        // other
        if (resourceType == 20) {
            return null;
        }
        return new byte[0];
    }

    /**
     * Which types of resource have their binary content read
     */
    private static boolean includeContents(byte resourceType) {
        switch (resourceType) {
            case 1: // class file
            case 4: // jsp
            case 5: // xml
            case 7: // javascript
            case 9: // java file
                return true;

            default:
                return false;
        }
    }

    /**
     * This method can return empty byte array or null
     */
    public static byte[] getNullableFileBytes(String fileName, byte resourceType) {
        File file = new File(fileName);
        // A content type whose file is missing falls through and gets an empty array, not null. A
        // read error instead yields null.
        if (includeContents(resourceType) && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                return FileUtil.readAll(fis);
            } catch (IOException e) {
                Logger.debug("D010", e);
                return null;
            } finally {
                FileUtil.close(fis);
            }
        }
        // other
        if (resourceType == 20) {
            return null;
        }
        return new byte[0];
    }

    public static byte getResourceType(String name) {
        // The directory test looks at the local file system before any suffix check. Suffixes are
        // matched case-sensitively, so "A.CLASS" becomes 20.
        if (new File(name).isDirectory()) {
            return 6;
        }
        if (name.endsWith(".class")) {
            return 1;
        }
        if (name.endsWith(".jsp")) {
            return 4;
        }
        if (name.endsWith(".js")) {
            return 7;
        }
        if (name.endsWith(".xml")) {
            return 5;
        }
        if (name.endsWith(".jar")) {
            return 3;
        }
        if (name.endsWith(".war")) {
            return 8;
        }
        if (name.endsWith(".java")) {
            return 9;
        }
        return 20;
    }

    /**
     * This method can return null or empty string
     */
    public static String getContentsOrNull(byte resourceType, byte[] resourceBytes) {
        // new String uses the platform default charset. For jar, war or directory entries taken
        // from an archive, the bytes are the empty array from getNullableJarEntryBytes, so their
        // contents become an empty string.
        switch (resourceType) {
            case 4: // jsp
            case 5: // xml
            case 7: // javascript
            case 8: // war
            case 6: // directory
            case 3: // jar
            case 9: // java file
                return new String(resourceBytes);
            case 1: // class file
                return "";
            case 20: // other
            default:
                return null;
        }
    }

    /**
     * This method can return empty map
     */
    @SuppressWarnings("unchecked")
    static Map<File, DeployFile> getFileCacheOfMultipleDeployedFileSizeAndLastModifiedOrEmpty() {
        // Re-reads the cache file on each call, so callers get a fresh map rather than a shared
        // in-memory one. The path comes from the deploy_trace_cache_file setting, and a new
        // synchronized map is passed as the second argument.
        Object readObject =
                FileObjectStreamUtil.readObject(
                        ConfigCache.getValue("deploy_trace_cache_file"),
                        Collections.<File, DeployFile>synchronizedMap(new HashMap<File, DeployFile>()));
        return (Map<File, DeployFile>) readObject;
    }

    static void writeDeployedFileLastSizeAndModifiedToCacheFile(Map<File, DeployFile> lastDeployFileSizeAndLastModified) {
        // Overwrites the cache file with the whole map given. The visitor reads the current map,
        // adds one entry and passes it here.
        FileObjectStreamUtil.writeObject(
                ConfigCache.getValue("deploy_trace_cache_file"), lastDeployFileSizeAndLastModified);
    }
}
