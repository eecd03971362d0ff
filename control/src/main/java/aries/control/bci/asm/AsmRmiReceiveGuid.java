/*
 * Gives an RMI class a concrete setGuid(String, long, short, int) method whose body forwards all
 * four parameters to the builder's static start hook and returns that hook's result.
 * addSetGuidMethod builds it only when no method named setGuid exists yet, the superclass is not
 * java.lang.reflect.Proxy and the class name does not start with java.rmi.server. It then appends
 * the forwarding body and has every return instrumented through makeReceiveGuidReturnCaptureCode.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.bci.asm.util.InstructionFactory;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.MethodNode;

import java.rmi.RemoteException;
import java.util.List;

public class AsmRmiReceiveGuid implements Patch {

    private final Builder builder;
    public AsmRmiReceiveGuid(Builder builder) {
        this.builder = builder;
    }


    @Override
    public boolean patch(ClassWrapper cw) {
        return addSetGuidMethod(cw);
    }

    private InsnList makeReceiveGuidCode() {
        InsnList result = new InsnList();

        result.add(AsmUtility.createALOAD(1));//ALOAD(1) : String parameter (guid)
        // The long takes slots 2 and 3, which is why the short is at slot 4 and the int at slot 5.
        result.add(AsmUtility.createLLOAD(2));//LLOAD(2) : long parameter
        result.add(AsmUtility.createILOAD(4));//ILOAD(4) : short parameter
        result.add(AsmUtility.createILOAD(5));//ILOAD(5) : int parameter
        result.add(InstructionCreator.createInvokeStaticStart(this.builder));
        // ARETURN returns the reference the start call leaves on the stack as the String result.
        result.add(new InsnNode(Opcodes.ARETURN));
        return result;
    }

    private boolean addSetGuidMethod(ClassWrapper cw){
        // Any failing condition returns false with the class unchanged; a class declaring any
        // setGuid, whatever its descriptor, is skipped.
        if(isNotExistMethod(cw, "setGuid") && !cw.getSuperClassName().equals("java.lang.reflect.Proxy") && !cw.getClassName().startsWith("java.rmi.server")){
            MethodNode addGuidMethod = new MethodNode(Opcodes.ACC_PUBLIC
                    , "setGuid"
                    , "(Ljava/lang/String;JSI)Ljava/lang/String;"
                    , null
                    , new String[] {Type.getInternalName(RemoteException.class)});

            addGuidMethod.instructions.add(makeReceiveGuidCode());
            // Return instrumentation runs after the body is added, so it finds the ARETURN added
            // above.
            makeReceiveGuidReturnCaptureCode(addGuidMethod);
            cw.methods.add(addGuidMethod);

            return true;
        }else {
            return false;
        }
    }


    private void makeReceiveGuidReturnCaptureCode(final MethodNode method){
        InstructionCreator.insertBeforeAllReturnInstrument(method.instructions, new InstructionFactory() {
            // These labels belong to the factory instance, so every list create() builds refers to
            // the same pair.
            final LabelNode newStart = new LabelNode();
            final LabelNode newEnd = new LabelNode();

            @Override
            public InsnList create() {
                InsnList result = new InsnList();
                AsmCommon.aloadWrapReturn(result, method, InstructionCreator.getLVNameTraceStat(builder.getId()), newStart, newEnd); // Object stat
                return result;
            }
        });
    }

    /**
     * Compares names only; descriptors are ignored, so any overload counts as existing.
     */
    private boolean isNotExistMethod(ClassWrapper cw, String methodName){
        List<MethodNode> methods = cw.methods;
        for(MethodNode method : methods){
            if(method.name.equals(methodName)) return false;
        }
        return true;
    }
}
