/*
 * Instruments each method accepted by AsmUtility.checkTargetWithInner so that it begins by calling
 * the builder's start hook with a hash and a descriptor string. HookingUtils.makeNTypeStr builds
 * the descriptor from the service_append_naming_ntype setting, the class name and the method. The
 * descriptor and its hash are computed once while patching, so both are constants in the emitted
 * code.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.base.config.ConfigCache;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.util.HashUtil;

public class AsmCaptureString implements Patch {
    private final Builder builder;

    public AsmCaptureString(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) return false;
        return patch0(cw, mw);
    }

    private boolean patch0(ClassWrapper cw, MethodWrapper mw) {
        InstructionCreator.insertBefore(mw.mn.instructions, creatStartCode(cw, mw));
        return true;
    }

    private InsnList creatStartCode(ClassWrapper cw, MethodWrapper mw) {
        String descriptor = HookingUtils.makeNTypeStr(ConfigCache.getValue("service_append_naming_ntype"), cw.getClassName(), mw.mn);
        InsnList result = new InsnList();
        // The hash is pushed before the string, so the hook receives the hash first and the
        // descriptor second.
        result.add(AsmUtility.createPushNode(HashUtil.hash(descriptor)));
        result.add(AsmUtility.createPushNode(descriptor));
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        return result;
    }
}
