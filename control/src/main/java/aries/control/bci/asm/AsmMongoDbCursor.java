/*
 * Instruments cursor classes so that construction, hasNext, next and close report to static hooks
 * in ProfileMongoDB. patch adds a field named by the builder's id, then gives every eligible
 * method a hook call before each return, chosen by the method's name. Each hook is passed this and
 * that field.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.base.profile.ProfileMongoDB;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;

import java.util.List;

public class AsmMongoDbCursor implements Patch {

    private final Builder builder;

    public AsmMongoDbCursor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public boolean patch(ClassWrapper cw) {
        List<MethodWrapper> methodWrappers = cw.methodWrappers;
        // The same field node is handed to every method, so all hooks of one cursor read the same
        // field.
        FieldNode field = AsmUtility.ensureField(cw, builder.getId());
        for (MethodWrapper methodWrapper : methodWrappers) {
            bciTargetMethod(cw, field, methodWrapper);
        }
        // True even when no method matched a hook name.
        return true;
    }

    private void bciTargetMethod(ClassWrapper clazz, FieldNode field, MethodWrapper methodWrapper) {
        if (!AsmUtility.checkTargetWithInner(methodWrapper.mn)) {
            return;
        }
        String methodName = methodWrapper.mn.name;
        // The name is checked inside the factory, so the choice is repeated for each return;
        // unmatched names yield an empty list and leave that return unchanged.
        InstructionCreator.insertBeforeAllReturnInstrument(methodWrapper.mn.instructions, () -> {
            InsnList code = new InsnList();
            String insertionMethodName = null;
            String insertionMethodSignature = "(Ljava/lang/Object;Ljava/lang/Object;)V";
            if (methodName.equals("<init>"))
                insertionMethodName = "cursorOpen";
            else if (methodName.equals("hasNext")) {
                insertionMethodName = "cursorHasNext";
                // hasNext's boolean result is already on the stack at the return, so it becomes
                // the first hook argument, and the hook's boolean result is what the method
                // returns.
                insertionMethodSignature = "(ZLjava/lang/Object;Ljava/lang/Object;)Z";
            } else if (methodName.equals("next"))
                insertionMethodName = "cursorNext";
            else if (methodName.equals("close"))
                insertionMethodName = "cursorClose";
                
            if(insertionMethodName != null)
                return makeCode(clazz, field, ProfileMongoDB.class.getName(), insertionMethodName, insertionMethodSignature);
            return code;
        });
    }

    private InsnList makeCode(ClassWrapper clazz, FieldNode field, String insertionClassName, String insertionMethodName, String insertionMethodSignature) {
        InsnList result = new InsnList();
        // Pushes this and then this.field, matching the two trailing Object parameters of each
        // descriptor.
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(clazz, field));
        result.add(AsmUtility.createINVOKESTATIC(insertionClassName, insertionMethodName, insertionMethodSignature));
        return result;
    }

}
