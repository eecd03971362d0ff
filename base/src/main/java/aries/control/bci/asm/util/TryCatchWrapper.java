package aries.control.bci.asm.util;

import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;

/**
 * Wraps a whole method body in a catch-all block that runs the catch block instructions and rethrows.
 */
public interface TryCatchWrapper {

    void wrapThrowableAndPropagate(MethodNode target, LocalVariableNode exception, String jsrReturnAddressNameIfNeed,
            CatchBlockInstructionFactory catchBlockInstructionFactory);
}
