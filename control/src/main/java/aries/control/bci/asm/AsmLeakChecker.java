/*
 * Prepends a leak-check start call to a method. The id is looked up in ConfigCache using the class
 * name and method descriptor, then interned by LeakChecker into an index. Code is prepended that
 * pushes the id and index and invokes the builder's static start method. Methods rejected by
 * checkTargetWithInner are skipped.
 */
package aries.control.bci.asm;

import aries.base.LeakChecker;
import aries.base.bci.InstructionCreator;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmLeakChecker implements Patch {

    private final Builder builder;

    public AsmLeakChecker(Builder builder) {
        this.builder = builder;
    }


    /**
     * @param cw should be not null
     * @param mw should be not null
     * @return if true done patch
     */
    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }
        // The lookup key is the class name, one space, then the full descriptor, for example "a.B
        // next()Z".
        String leakCheckerId = ConfigCache.getLeakCheckerIdOrNull(cw.getClassName() + " " + mw.getFullDescriptor());
        int index = LeakChecker.intern(leakCheckerId);
        // A negative index is only logged, with the message naming a limit of ten. Patching still
        // goes ahead, and the inserted code receives that negative index as is.
        if (index < 0) {
            Logger.info("I001", "too many leak check(max 10): " + cw.getClassName());
        }

        return path(mw.mn, leakCheckerId, index);
    }

    private boolean path(MethodNode method, String leakCheckerId, int index) {
        InstructionCreator.insertBefore(method.instructions, generatorCode(leakCheckerId, index));
        return true;
    }

    /**
     * The id is pushed first and the index second, so the static start call takes them in that
     * order.
     */
    private InsnList generatorCode(String leakCheckerId, int index) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createPushNode(leakCheckerId));
        result.add(AsmUtility.createPushNode(index));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }

}
