/*
 * Builds a JDBC wrapper class at runtime by merging a prepared base wrapper class file with the
 * class file of a live driver object, then loads it through a JdbcWrapperClassLoader built from
 * that object's class loader. getWrapper drives the flow: merge renames references to the generic
 * JWP wrapper types to a name derived from the target class and combines base and target. dump
 * writes the class files to a per-domain, per-instance directory when loading fails or debug mode
 * is on.
 */
package aries.base.bci;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.AgentProperty;
import aries.base.wrap.JdbcWrapperClassLoader;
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

public class AsmBootstrapWrapperBuilder {
   private AsmBootstrapWrapperBuilder() {}
   /**
    * Internal (slash-separated) names of the generic wrapper types; merge's remapper rewrites any
    * reference to one of these in the base class.
    */
   private static final HashSet<String> wrapperClass = new HashSet<>();
   private static final String SEPARATE = "_";
   static {
      wrapperClass.add("aries/base/wrap/ConnectionJWP");
      wrapperClass.add("aries/base/wrap/CallableStatementJWP");
      wrapperClass.add("aries/base/wrap/PreparedStatementJWP");
      wrapperClass.add("aries/base/wrap/ResultSetJWP");
      wrapperClass.add("aries/base/wrap/StatementJWP");
   }
   
   /**
    * The driver object's own class loader is handed to the new JdbcWrapperClassLoader. On a load
    * error both classes are dumped and the error is rethrown. In debug mode the finally block
    * dumps as well, so a failing load in debug mode writes the files twice.
    */
   public static Class<?> getWrapper(String wrapperName, byte[] base, Object inner) throws ClassNotFoundException {

      byte[] body = AsmBootstrapWrapperBuilder.merge(base, inner);
      if (body == null) {
         throw new ClassNotFoundException(wrapperName);
      }
      try {
         return new JdbcWrapperClassLoader(inner.getClass().getClassLoader(), wrapperName, body).loadClass(wrapperName);
      } catch (ClassFormatError | Exception e) {
         dump(wrapperName, body, inner);
         throw e;
      } finally {
         if (StrictAssociateBaseConfigValue.enableDebugMode()) {
            dump(wrapperName, body, inner);
         }
      }
   }
   
   private static void dump(String wrapperName,  byte[] body, Object inner) {
      // Writes the class bytes read for the driver object next to the generated ones, so the two
      // can be compared side by side.
      dump(inner.getClass().getName(), new ClassReaderWrapper(inner).b);
      dump(wrapperName, body);
   }

   public static byte[] merge(byte[] baseClassBuffer, Object targetClass) {
      return merge(baseClassBuffer, new ClassReaderWrapper(targetClass).b);
   }

   public static byte[] merge(byte[] baseClassBuffer, byte[] targetClassBuffer) {
      ClassReaderWrapper baseClassBufferReader = new ClassReaderWrapper(baseClassBuffer);
      ClassWrapper baseClass = new ClassWrapper();
      baseClassBufferReader.accept(baseClass, ClassReader.EXPAND_FRAMES);
      ClassReaderWrapper targetClassBufferReader = new ClassReaderWrapper(targetClassBuffer);
      ClassWrapper targetClass = new ClassWrapper();
      targetClassBufferReader.accept(targetClass, ClassReader.EXPAND_FRAMES);
      
      // references to the generic JWP wrapper types are renamed to the target-specific wrapper
      final String targetClassName = targetClass.name + "JWP";
      Remapper remapper = new Remapper() {
        @Override
        public String mapType(String type) {
            if (AsmBootstrapWrapperBuilder.wrapperClass.contains(type)) {
               return targetClassName;
            }
            return type;
        }
      };
      ClassWrapper wrapperClass = new ClassWrapper();
      // This pass copies the base into wrapperClass with the renames applied. It must run first
      // because the next pass feeds the base once more through MergeAdapter, which is given this
      // same wrapperClass together with the parsed target.
      baseClassBufferReader.accept(new ClassRemapperWrapper(wrapperClass, remapper), ClassReader.EXPAND_FRAMES);
      baseClassBufferReader.accept(new MergeAdapter(wrapperClass, targetClass), ClassReader.EXPAND_FRAMES);
      return AsmUtility.toBytes(wrapperClass, false);
   }
   
   private static void dump(String className, byte[] classfileBuffer) {
      try {
         short domainId = ConfigCache.getShort("domain_id");
         short instanceId = ConfigCache.getShort("inst_id");
         // Path shape is the dump_dir value, then _domain_instance, then /jwp/, with no separator
         // between dump_dir and the first underscore. Example: dump_dir /tmp/d, domain_id 3,
         // inst_id 0 and empty instance id text give /tmp/d_3_unknown-instance/jwp/.
         StringBuilder sb = new StringBuilder(ConfigCache.getValue("dump_dir"));
         sb.append(SEPARATE);
         sb.append((domainId < 1) ? "unknown-domain" : domainId);
         sb.append(SEPARATE);
         // A non-empty agent instance id text takes precedence over the numeric inst_id.
         if (!"".equals(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT)) {
            sb.append(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT);
         } else {
            sb.append((instanceId < 1) ? "unknown-instance" : instanceId);
         }
         sb.append(File.separator);
         sb.append("jwp");
         sb.append(File.separator);
         String path = sb.toString();
         FileUtil.ensureDirectoryExist(path);
         // The file name is className as passed, so a dotted name such as com.acme.Conn produces
         // com.acme.Conn.class in that directory.
         FileUtil.save(path + className + ".class", classfileBuffer);
      } catch(Exception exception) {
         Logger.info("I001", "AsmBootstrapWrapperBuilder.dump");
         Logger.info("I001", exception);
      }
   }
}
