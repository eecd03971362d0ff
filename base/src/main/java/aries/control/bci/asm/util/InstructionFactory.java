package aries.control.bci.asm.util;

import aries.org.objectweb.asm.tree.InsnList;

/**
 * Creates the instructions to insert at one place of a method (called once per place).
 */
public interface InstructionFactory {

    InsnList create();
}
