/*
 * Builds the bytecode that makes an instrumented method return early with a substitute value.
 * makeDummyReturnForReject emits a bare RETURN for void methods. Otherwise it dispatches on the
 * return type's sort, and each helper loads the reference local at statIndex and calls a static
 * method on className that turns it into a value. The helper then converts that value to the
 * declared type and emits the matching return opcode. Subclasses call it while assembling their
 * own instruction lists, and supply the slot of the stat local and the owner class of the r*
 * helpers.
 */
package aries.control.bci.asm;

import aries.control.bci.Patch;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.tree.InsnList;

abstract class AsmAbstractServiceProfile implements Patch {

    void makeDummyReturnForReject(InsnList result, Type returnType, int statIndex, String className) {
        // ASM yields its shared VOID_TYPE constant for a V return descriptor, so an identity
        // comparison is enough to detect void.
        if (returnType == Type.VOID_TYPE) {
            result.add(AsmUtility.createRETURN());
            return;
        }
        addRejectReturnType(result, returnType, statIndex, className);
    }

    private void addRejectReturnType(InsnList result, Type returnType, int statIndex, String className) {
        // Every branch ends in a return opcode, so the emitted list never falls through into
        // whatever instructions follow it.
        switch (returnType.getSort()) {
            case Type.BOOLEAN:
                returnTypeBoolean(result, statIndex, className);
                break;
            case Type.CHAR:
                returnTypeChar(result, statIndex, className);
                break;
            case Type.BYTE:
                returnTypeByte(result, statIndex, className);
                break;
            case Type.SHORT:
                returnTypeShort(result, statIndex, className);
                break;
            case Type.INT:
                returnTypeInt(result, statIndex, className);
                break;
            case Type.FLOAT:
                returnTypeFloat(result, statIndex, className);
                break;
            case Type.LONG:
                returnTypeLong(result, statIndex, className);
                break;
            case Type.DOUBLE:
                returnTypeDouble(result, statIndex, className);
                break;
            // Arrays and objects share one path. Both are references, so the rObject result only
            // needs a CHECKCAST to the exact descriptor.
            case Type.ARRAY:
                returnTypeObject(result, returnType, statIndex, className);
                break;
            case Type.OBJECT:
                returnTypeObject(result, returnType, statIndex, className);
                break;
            // Reached only for a sort not listed above, and emits null returned with ARETURN.
            default:
                returnTypeOther(result);
                break;
        }
    }

    private void returnTypeBoolean(InsnList result, int statIndex, String className) {
        // return rboolean(stat);
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rboolean", "(Ljava/lang/Object;)Z"));
        result.add(AsmUtility.createIRETURN());
    }

    /**
     * The int from rint is narrowed with I2C to the unsigned 16-bit char range before IRETURN; for
     * example, -1 becomes 65535.
     */
    private void returnTypeChar(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2C());
        result.add(AsmUtility.createIRETURN());
    }

    /**
     * I2B keeps the low 8 bits as a signed byte; for example, rint returning 300 yields 300 - 256
     * = 44.
     */
    private void returnTypeByte(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2B());
        result.add(AsmUtility.createIRETURN());
    }

    /**
     * I2S keeps the low 16 bits as a signed short; for example, 40000 yields 40000 - 65536 =
     * -25536.
     */
    private void returnTypeShort(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2S());
        result.add(AsmUtility.createIRETURN());
    }

    private void returnTypeInt(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createIRETURN());
    }

    /**
     * Float, long and double all reuse the int-returning rint and widen its result, so the
     * substitute is always a whole number within int range; for example, 7 becomes 7.0f.
     */
    private void returnTypeFloat(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2F());
        result.add(AsmUtility.createFRETURN());
    }

    /**
     * I2L sign-extends, so -1 stays -1L, and LRETURN returns the two-slot value.
     */
    private void returnTypeLong(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2L());
        result.add(AsmUtility.createLRETURN());
    }

    private void returnTypeDouble(InsnList result, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rint", "(Ljava/lang/Object;)I"));
        result.add(AsmUtility.createI2D());
        result.add(AsmUtility.createDRETURN());
    }

    /**
     * rObject is declared to return Object. The CHECKCAST lets the verifier accept ARETURN for the
     * declared type, and it throws ClassCastException at run time if the helper's object is
     * incompatible (null passes).
     */
    private void returnTypeObject(InsnList result, Type returnType, int statIndex, String className) {
        result.add(AsmUtility.createALOAD(statIndex));
        result.add(AsmUtility.createINVOKESTATIC(className, "rObject", "(Ljava/lang/Object;)Ljava/lang/Object;"));
        result.add(AsmUtility.createCHECKCAST(returnType));
        result.add(AsmUtility.createARETURN());
    }

    private void returnTypeOther(InsnList result) {
        result.add(AsmUtility.createACONST_NULL());
        result.add(AsmUtility.createARETURN());
    }
}
