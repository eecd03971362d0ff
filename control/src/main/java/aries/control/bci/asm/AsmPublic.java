/*
 * Widens access to public across one class: fields and methods that are not public and that
 * PublicFilter accepts by name, the class itself, and its inner-class entries. Each change clears
 * ACC_PRIVATE and ACC_PROTECTED and sets ACC_PUBLIC, leaving other flags such as static or final
 * as they were, and logs the change. patch always returns true.
 */
package aries.control.bci.asm;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.control.bci.filter.PublicFilter;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InnerClassNode;

/**
 * Makes matching fields, methods, the class and its inner classes public.
 */
public class AsmPublic implements Patch {

    /**
     * One filter instance per patch object; it decides, by class and member name, which fields and
     * methods are widened.
     */
    private final PublicFilter filter = new PublicFilter();


    @Override
    public boolean patch(ClassWrapper cw) {
        patchField(cw);
        patchMethod(cw);
        patchClass(cw);
        patchInnerClass(cw);
        return true;
    }


    private void patchField(ClassWrapper cw) {
        for (FieldNode field : cw.fields) {
            if (!AsmUtility.isPublic(field) && filter.isA(cw, field.name)) {
                // Worked example: a private static field has access 0x000A; masking off private
                // and protected (0x0006) leaves 0x0008, and adding public (0x0001) gives 0x0009.
                field.access = (field.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                Logger.info("I001", "do public field : " + cw.getClassName() + "." + field.name);
            }
        }
    }


    private void patchMethod(ClassWrapper cw) {
        for (MethodWrapper mw : cw.methodWrappers) {
            if (!AsmUtility.isPublic(mw.mn) && !AsmUtility.isPublic(mw.mn)) {
                if (filter.isA(cw, mw.mn.name)) {
                    // Abstract and native methods are not changed and are logged as a failure. A
                    // method for which HookingUtils.isOverMethodBytes returns true is also left
                    // unchanged, but without a log line.
                    if (!AsmUtility.isAbstract(mw.mn) && !AsmUtility.isNative(mw.mn)) {
                        if (!HookingUtils.isOverMethodBytes(cw.getClassName(), mw)) {
                            mw.mn.access = (mw.mn.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                            Logger.info("I001", String.format("do public method : %s.%s()", cw.getClassName(), mw.mn.name));
                        }
                    } else {
                        Logger.info("I001", String.format("do public method : %s.%s() is fail", cw.getClassName(), mw.mn.name));
                    }
                }
            }
        }
    }


    private void patchClass(ClassWrapper cw) {
        // The class itself is widened without consulting the filter.
        if (!AsmUtility.isPublic(cw)) {
            cw.access = (cw.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
            Logger.info("I001", "do public class : " + cw.getClassName());
        }
    }


    private void patchInnerClass(ClassWrapper cw) {
        // When the _ignore_anonymous_class setting is true, no inner-class entry is changed at
        // all.
        if (ConfigCache.getBoolean("_ignore_anonymous_class")) {
            return;
        }

        for (InnerClassNode innerClass : cw.innerClasses) {
            if (!AsmUtility.isPublic(innerClass)) {
                innerClass.access = (innerClass.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
                // AsmUtility.convertForAgent is applied to the inner-class name only for the log
                // message; the stored name stays as it is.
                Logger.info("I001", "do public inner class : " + AsmUtility.convertForAgent(innerClass.name));
            }
        }
    }


}
