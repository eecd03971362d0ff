package aries.control.bci.asm.util;

import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LocalVariableNode;

/**
 * Creates the instructions of a catch block, given the local variable that holds the throwable caught.
 */
public interface CatchBlockInstructionFactory {

    InsnList create(LocalVariableNode exception);
}
