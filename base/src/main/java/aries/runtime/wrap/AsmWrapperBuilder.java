/*
 * Builds a wrapper class at runtime by merging the bytecode of a prepared base wrapper with the
 * bytecode of the wrapped object's own class. The result is defined in a JdbcWrapperClassLoader
 * whose parent is that object's class loader. merge parses both classes into ClassWrapper trees
 * and renames every reference to a known wrapper type to the new class name. It then passes the
 * remapped base and the target tree to MergeAdapter before turning the result into bytes. Load
 * failures, and every build in debug mode, write both class files under the configured dump
 * directory.
 */
package aries.runtime.wrap;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentProperty;
import aries.org.objectweb.asm.ClassReader;
import aries.org.objectweb.asm.commons.Remapper;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassReaderWrapper;
import aries.org.objectweb.asm.extend.ClassRemapperWrapper;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MergeAdapter;
import aries.util.FileUtil;

import java.io.File;
import java.util.HashSet;

public class AsmWrapperBuilder {

    /**
     * Internal names of the base wrapper types; any reference to one of them in the base class is
     * renamed to the generated class.
     */
    private static final HashSet<String> wrapperClass = new HashSet<String>();
    static {
        wrapperClass.add("aries/runtime/wrap/ConnectionJWP");
        wrapperClass.add("aries/runtime/wrap/CallableStatementJWP");
        wrapperClass.add("aries/runtime/wrap/PreparedStatementJWP");
        wrapperClass.add("aries/runtime/wrap/ResultSetJWP");
        wrapperClass.add("aries/runtime/wrap/StatementJWP");
    }

    private static final String SEPARATE = "_";

    private AsmWrapperBuilder() {
    }

    /**
     * A null merge result becomes ClassNotFoundException. A ClassFormatError is rethrown after
     * dumping, while other load exceptions are dumped and return null. In debug mode the finally
     * block also dumps on every path.
     */
    public static Class<?> getWrapperOrNull(String wrapperName, byte[] base, Object inner) throws ClassNotFoundException {
        byte[] body = merge(base, inner);

        if(body==null) {
            throw new ClassNotFoundException(wrapperName);
        }

        try {
            return new JdbcWrapperClassLoader(inner.getClass().getClassLoader(), wrapperName, body).loadClass(wrapperName);
        } catch (java.lang.ClassFormatError e) {
            dump(wrapperName, body, inner);
            throw e;
        } catch (Exception e) {
            dump(wrapperName, body, inner);
            return null;
        } finally {
            if(StrictAssociateBaseConfigValue.enableDebugMode()) dump(wrapperName, body, inner);
        }
    }

    private static void dump(String wrapperName, byte[] body, Object inner) {
        // Writes the inner object's class bytes alongside the generated body so the two can be
        // compared.
        dump(inner.getClass().getName(), new ClassReaderWrapper(inner).b);
        dump(wrapperName, body);
    }

    public static byte[] merge(byte[] baseClassBuffer, Object targetClass) {
        return merge(baseClassBuffer, new ClassReaderWrapper(targetClass).b );
    }

    public static byte[] merge(byte[] baseClassBuffer, byte[] targetClassBuffer) {
        ClassReaderWrapper baseClassBufferReader = new ClassReaderWrapper(baseClassBuffer);
        ClassWrapper baseClass = new ClassWrapper();
        baseClassBufferReader.accept(baseClass, ClassReader.SKIP_FRAMES);

        ClassReaderWrapper targetClassBufferReader = new ClassReaderWrapper(targetClassBuffer);
        ClassWrapper targetClass = new ClassWrapper();
        targetClassBufferReader.accept(targetClass, ClassReader.SKIP_FRAMES);


        // The generated name is the target's internal name plus JWP, e.g.
        // org/example/DriverConnection becomes org/example/DriverConnectionJWP.
        final String targetClassName = targetClass.name+"JWP";

        // maps every known wrapper type to the generated wrapper class name
        Remapper remapper = new Remapper() {
            @Override
            public String mapType(String type) {
                // Here wrapperClass means the static set, because the local variable of the same
                // name declared below is not yet in scope.
                if(wrapperClass.contains(type)) {
                    return targetClassName;
                }
                return type;
            }
        };


        // remap
        ClassWrapper wrapperClass = new ClassWrapper();
        baseClassBufferReader.accept(new ClassRemapperWrapper(wrapperClass
                , remapper), ClassReader.SKIP_FRAMES);


        // The base is read a third time, now through MergeAdapter, which receives the remapped
        // tree and the parsed target tree.
        baseClassBufferReader.accept( new MergeAdapter(wrapperClass, targetClass), ClassReader.SKIP_FRAMES);

        return AsmUtility.toBytes(wrapperClass, false);
    }


    private static void dump(final String className, byte[] classfileBuffer) {
        try {
            short domainId = ConfigCache.getShort("domain_id");
            short instanceId = ConfigCache.getShort("inst_id");

            // Builds dump_dir_<domain>_<instance>/jwp/, e.g. dump_dir /tmp/d, domain_id 0 and
            // inst_id 3 with no instance-id text give /tmp/d_unknown-domain_3/jwp/.
            StringBuilder sb = new StringBuilder(ConfigCache.getValue("dump_dir"));
            sb.append(SEPARATE)
                    .append(domainId < 1 ? "unknown-domain" : domainId)
                    .append(SEPARATE);
            // When the instance-id source text is not empty, it is used in place of inst_id.
            if(!"".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT)) {
                sb.append(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT);
            } else {
                sb.append(instanceId < 1 ? "unknown-instance" : instanceId);
            }
            sb.append(File.separator)
                    .append("jwp")
                    .append(File.separator);

            String path = sb.toString();
            FileUtil.ensureDirectoryExist(path);

            FileUtil.save(path + className + ".class", classfileBuffer);
        }catch (Exception e) {
            Logger.info("I001", "AsmWrapperBuilder.dump");
            Logger.info("I001", e);
        }
    }

}
