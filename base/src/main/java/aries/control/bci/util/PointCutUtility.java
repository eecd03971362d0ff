/*
 * Decides whether a class or class loader is left out of bytecode instrumentation, turns reflected
 * methods and classes into JVM descriptor strings, reads a class's .class bytes from its own
 * resource, and redefines a class through JavaAgent before dumping its old and new bytes. Both
 * ignorePattern name checks test an allow set before any ignore rule, so a class that matches the
 * allow set is not ignored by them.
 */
package aries.control.bci.util;

import aries.base.JavaAgent;
import aries.base.config.AgentBaseConfigValueDef;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.ClassFileDumper;
import aries.org.objectweb.asm.extend.AsmUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * 포인트 관련 유틸 클래스
 */
public class PointCutUtility {
    /**
     * Tested before the broader "aries." match, so loaders from this package are not ignored
     * although their class names also contain "aries.".
     */
    private static final String START_WITH_AGENT_LAUNCHER = "aries.launcher.";

    /**
     * Standard JVM descriptor letters: J is long, Z is boolean, L opens an object type ended by
     * ';', and '[' prefixes each array dimension.
     */
    private static final String TYPE_B = "B";
    private static final String TYPE_C = "C";
    private static final String TYPE_I = "I";
    private static final String TYPE_S = "S";
    private static final String TYPE_J = "J";
    private static final String TYPE_F = "F";
    private static final String TYPE_D = "D";
    private static final String TYPE_Z = "Z";
    private static final String TYPE_V = "V";
    private static final String TYPE_L = "L";
    private static final String TYPE_A = "[";
    private static final String BYTE = "byte";
    private static final String CHAR = "char";
    private static final String INT = "int";
    private static final String SHORT = "short";
    private static final String LONG = "long";
    private static final String FLOAT = "float";
    private static final String DOUBLE = "double";
    private static final String BOOLEAN = "boolean";
    private static final String VOID = "void";

    private PointCutUtility() {
    }

    /**
     * Reads Config fields directly and skips the '$' check, so here a nested class is ignored only
     * if the ignore set matches it.
     */
    public static boolean ignorePattern(String className) {
        if (Config._allow_bci_class.startsWith(className)) return false;
        return Config._ignore_bci_pattern.startsWith(className);
    }

    public static boolean ignorePattern(String className, boolean useConvertName) {
        return ignorePattern0(useConvertName ? AsmUtility.convertForAgent(className) : className);
    }

    /**
     * An allow match returns false first; then any name containing '$' returns true before the
     * ignore set is consulted at all.
     */
    private static boolean ignorePattern0(String className) {
        if (ConfigCache.getStringSet("_allow_bci_class", AgentBaseConfigValueDef._allow_bci_class).startsWith(className)) return false;
        if (ignoreAnonymousClass(className)) return true;
        return ConfigCache.getStringSet("_ignore_bci_pattern"
                , AgentBaseConfigValueDef._ignore_bci_pattern).startsWith(className);
    }

    /**
     * True only for a non-null loader whose class name contains "aries." but not
     * "aries.launcher."; a null loader gives false.
     */
    public static boolean ignorePattern(ClassLoader loader) {
        if (loader != null && loader.getClass().getName().contains(START_WITH_AGENT_LAUNCHER)) return false;
        return loader != null && loader.getClass().getName().contains("aries.");
    }

    /**
     * 값이 참 일 때 anonymous class를 ignore한다
     */
    public static boolean ignoreAnonymousClass(String className) {
        // Any '$' counts, so a member class such as Outer$Inner is treated like Outer$1; a null
        // name gives false.
        return ConfigCache.getBoolean("_ignore_anonymous_class", true)
                && className != null && className.contains("$");
    }

    public static boolean allowAnonymousClass(String className) {
        return !ignoreAnonymousClass(className);
    }

    /**
     * Prefixes the method name to the descriptor: for int indexOf(String) the result is
     * "indexOf(Ljava/lang/String;)I".
     */
    public static String getDescriptor(Method method) {
        StringBuilder sb = new StringBuilder();
        sb.append(method.getName());
        sb.append("(");
        Class<?>[] classes = method.getParameterTypes();
        for (Class<?> aClass : classes) {
            sb.append(getDescriptor(aClass));
        }
        sb.append(")");
        sb.append(getDescriptor(method.getReturnType()));

        return sb.toString();
    }

    /**
     * Arrays recurse on the component type, so String[][] yields "[[Ljava/lang/String;", and int[]
     * yields "[I".
     */
    public static String getDescriptor(Class<?> clazz) {
        if (clazz.isArray()) {
            return TYPE_A + getDescriptor(clazz.getComponentType());
        } else if (clazz.isPrimitive()) {
            return getDescriptorForPrimitive(clazz.toString());
        } else {
            return TYPE_L + clazz.getName().replace('.', '/') + ";";
        }
    }

    /**
     * Input is a primitive's Class.toString() name such as "int", which maps to "I"; an unmatched
     * string is returned unchanged.
     */
    private static String getDescriptorForPrimitive(String descriptor) {
        if (descriptor.startsWith(BYTE)) {
            return TYPE_B;
        } else if (descriptor.startsWith(CHAR)) {
            return TYPE_C;
        } else if (descriptor.startsWith(INT)) {
            return TYPE_I;
        } else if (descriptor.startsWith(SHORT)) {
            return TYPE_S;
        } else if (descriptor.startsWith(LONG)) {
            return TYPE_J;
        } else if (descriptor.startsWith(FLOAT)) {
            return TYPE_F;
        } else if (descriptor.startsWith(DOUBLE)) {
            return TYPE_D;
        } else if (descriptor.startsWith(BOOLEAN)) {
            return TYPE_Z;
        } else if (descriptor.startsWith(VOID)) {
            return TYPE_V;
        } else {
            return descriptor;
        }
    }

    /**
     * 클래스에 대한 바이트 코드를 반환 한다.
     */
    public static byte[] getByteCode(Class<?> clazz) {
        // A null class yields an empty array, but a read failure below leaves classBytes null;
        // isExist treats both as absent.
        if(clazz == null) return new byte[0];

        byte[] classBytes = null;
        String clsAsResource = '/' + clazz.getName()
                .replace('.', '/')
                .concat(".class");
        ByteArrayOutputStream out = null;
        InputStream in = null;
        int n = 0;

        try {
            in = clazz.getResourceAsStream(clsAsResource);
            // available() is only an estimate; a missing resource or an estimate at or above
            // bci_class_max_size returns an empty array.
            if(in == null || isMaxClassSize(in.available())) return new byte[0];

            out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];

            // read returns -1 at end of stream, which ends the loop; each pass copies up to 1024
            // bytes.
            while ((n = in.read(buff, 0, buff.length)) >= 0) {
                out.write(buff, 0, n);
            }

            classBytes = out.toByteArray();
        } catch (Exception exception) {
            // Reports the bytes buffered so far, or the last read count if no buffer has been
            // created yet.
            Logger.info("I001", "getByteCode(Class<?> clazz) " + clsAsResource + " "
                    + (out != null ? out.size() + " bytes" : n + " read bytes"));
            Logger.info("I001", exception.getMessage(), 8);
        } finally {
            close(in);
            close(out);
        }

        return classBytes;
    }

    public static boolean isExist(byte [] classFileBuffer) {
        return classFileBuffer != null && classFileBuffer.length > 0;
    }

    public static boolean redefine(Class<?> clazz, byte[] buff) {
        // A null class or a null buffer returns false without calling JavaAgent.
        return clazz != null && buff != null && JavaAgent.redefineClasses(clazz, buff);
    }

    public static void redefineAfterDump(Class<?> clazz, byte [] classFileBuffer, byte [] hookedClassFileBuffer) {
        if(clazz == null) return;

        // The redefine result is not checked, so the dump happens even if redefinition fails.
        redefine(clazz, hookedClassFileBuffer);
        ClassFileDumper.dump(clazz.getName(), classFileBuffer, hookedClassFileBuffer);
    }

    public static boolean isMaxClassSize(int length) {
        // Inclusive bound: a length equal to the configured limit counts as too large.
        return length >= Config.bci_class_max_size;
    }

    public static void close(InputStream in) {
        // Close failures are logged at debug level and not rethrown to the caller.
        try {
            if (in != null) in.close();
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
    }

    public static void close(ByteArrayOutputStream out) {
        try {
            if(out != null) out.close();
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
    }
}
