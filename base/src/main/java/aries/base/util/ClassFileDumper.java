package aries.base.util;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.util.FileUtil;

import java.io.File;

/**
 * Writes the class file of a patched class before and after the patch into dump_dir
 * (dump_mode, and dump_class_all or the class named in dump_class).
 */
public class ClassFileDumper {

    private ClassFileDumper() {
    }

    public static void dump(String className, byte[] classfileBuffer, byte[] hookedClassfileBuffer) {
        if (className == null || hookedClassfileBuffer == null || !ConfigCache.getBoolean("dump_mode") || !isTarget(className)) {
            return;
        }
        try {
            String path = ConfigCache.getValue("dump_dir") + File.separator;
            FileUtil.ensureDirectoryExist(path);
            FileUtil.save(path + className + ".class", hookedClassfileBuffer);
            if (classfileBuffer != null) {
                FileUtil.save(path + className + ".org.class", classfileBuffer);
            }
            Logger.info("I001", "class dump " + path + className + ".class");
        } catch (Exception exception) {
            Logger.info("I001", "ClassFileDumper.dump " + className);
            Logger.info("I001", exception);
        }
    }

    private static boolean isTarget(String className) {
        if (ConfigCache.getBoolean("dump_class_all")) {
            return true;
        }
        for (String name : ConfigCache.getValues("dump_class")) {
            if (className.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
