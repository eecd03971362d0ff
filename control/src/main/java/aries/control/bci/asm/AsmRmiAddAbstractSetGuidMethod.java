/*
 * Adds a public abstract setGuid(String, long, short, int) method returning String and declaring
 * RemoteException to the class being transformed; the Builder argument is ignored.
 */
package aries.control.bci.asm;

import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.tree.MethodNode;

import java.rmi.RemoteException;

/**
 * RMI 서비스인 경우 setGuid 메소드를 주입함.
 *
 */
public class AsmRmiAddAbstractSetGuidMethod implements Patch {

    public AsmRmiAddAbstractSetGuidMethod(Builder builder) {
    }


    @Override
    public boolean patch(ClassWrapper cw) {
        addSetGuidMethod(cw);
        return true;
    }

    private void addSetGuidMethod(ClassWrapper cw){
        // No check for an existing setGuid is made here, unlike AsmRmiReceiveGuid, so the method
        // is appended on every call.
        MethodNode setGuidMethod = new MethodNode(Opcodes.ACC_ABSTRACT | Opcodes.ACC_PUBLIC
                , "setGuid"
                , "(Ljava/lang/String;JSI)Ljava/lang/String;"
                , null
                , new String[] {Type.getInternalName(RemoteException.class)});
        cw.methods.add(setGuidMethod);
    }


}
