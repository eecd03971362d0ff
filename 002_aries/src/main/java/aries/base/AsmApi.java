package aries.base;

/**
 * Class that returns the Opcodes constant values of ASM.
 */
public final class AsmApi {
    /**
     * ASM API version (ASM9)
     */
    public static final int VERSION = 589824;

    private AsmApi() {}
}
