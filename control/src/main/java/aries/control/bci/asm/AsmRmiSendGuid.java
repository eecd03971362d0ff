/*
 * Wraps a method with start and end hook calls for an outgoing remote call. patchMethod inserts
 * the end call before every return, then inserts the start call at the head. The start call gets
 * this, the hash of a name built from the class and method, that name, and the hash and text of a
 * descriptor derived from the profile_externalcall_ntype setting.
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
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.HashUtil;

public class AsmRmiSendGuid implements Patch {

    private Builder builder;
    public AsmRmiSendGuid(Builder builder) {
        this.builder = builder;
    }


    /**
     * No target check is applied: every method passed in is modified and true is returned.
     */
    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        patchMethod(cw, mw.mn);
        return true;
    }

    private MethodNode patchMethod(ClassWrapper clazz, MethodNode method) {
        // The lambda builds a fresh InsnList for each return site; each end call passes only this.
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, () -> makeSendGuidEndCode());
        InstructionCreator.insertBefore(method.instructions, makeSendGuidCode(clazz, method));
        return method;
    }

    private InsnList makeSendGuidEndCode(){
        InsnList r = new InsnList();

        r.add(AsmUtility.createALOAD(0));
        r.add(InstructionCreator.createInvokeStaticEnd(builder));
        return r;
    }

    private InsnList makeSendGuidCode(ClassWrapper cw, MethodNode method) {
        StringBuilder methodNaming = new StringBuilder();
        methodNaming.append(InstructionCreator.naming(cw, method));
        String descriptor = HookingUtils.makeNTypeStr(ConfigCache.getValue("profile_externalcall_ntype"), cw.getClassName(), method);

        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(0));
        // Each value is pushed as its hash followed by its text, first for the name, then for the
        // descriptor.
        result.add(AsmUtility.createPushNode(HashUtil.hash(methodNaming.toString())));
        result.add(AsmUtility.createPushNode(methodNaming.toString()));
        result.add(AsmUtility.createPushNode(HashUtil.hash(descriptor)));
        result.add(AsmUtility.createPushNode(descriptor));
        result.add(InstructionCreator.createInvokeStaticStart(this.builder));
        return result;
    }

}
