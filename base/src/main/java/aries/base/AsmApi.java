package aries.base;

import aries.org.objectweb.asm.Opcodes;

/**
 * Class that returns the Opcodes constant values of ASM.
 */
public final class AsmApi {
    /**
     * ASM API version
     */
    public static final int VERSION = Opcodes.ASM9;

    private AsmApi() {}
}
