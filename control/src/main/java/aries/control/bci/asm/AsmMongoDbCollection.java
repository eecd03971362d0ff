/*
 * Instruments Mongo collection methods. Entry code passes slot 0, the method name, a hash of the
 * naming string, the naming string and one chosen argument (or null) to the builder's static start
 * call, keeping the result in a new Object local. makeStopCode output is placed before returns.
 * The exception path passes the local and the caught throwable to the end method with an (Object,
 * Throwable) signature. offset picks the argument as the first parameter whose descriptor is a
 * DBObject, DBObject array, Bson, Object or List.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;
import aries.util.HashUtil;

public class AsmMongoDbCollection implements Patch {

    /**
     * Used only on the exception path. The normal path calls end through createInvokeStaticEnd
     * instead.
     */
    private final static String EXIT_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    private final Builder builder;

    public AsmMongoDbCollection(Builder builder) {
        this.builder = builder;
    }

    /**
     * @param cw should be not null
     * @param mw should be not null
     * @return if true done patch
     */
    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        if (!AsmUtility.checkTargetWithInner(mw.mn)) {
            return false;
        }

        // This value is computed before the new local is added, from the unchanged descriptor.
        int index = offset(mw);

        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        LocalVariableNode stat = AsmUtility.addNewLocalVariable(mw.mn,
                InstructionCreator.getLVNameTraceStat(builder.getId()), Type.getType(Object.class), newStart, newEnd);

        InstructionCreator.insertBeforeAllReturnInstrument(mw.mn.instructions, () -> makeStopCode(stat));

        // Handler and return-address locals are named from the builder id. The exit block receives
        // the handler's slot as exception.index.
        InstructionCreator.wrapTryCatchThrowableAndPropagate(mw.mn,
                InstructionCreator.getLVNameExceptionHandler(builder.getId()),
                InstructionCreator.getLVNameJsrReturnAddress(builder.getId()),
                (exception) -> makeExitBlock(exception.index, stat));

        // Two prepends run here: first originalStart, then the start code ahead of it.
        // originalStart therefore sits between the start code and the original first instruction.
        LabelNode originalStart = new LabelNode();
        InstructionCreator.insertBefore(mw.mn.instructions, originalStart);
        InstructionCreator.insertBefore(mw.mn.instructions, makeStartCode(cw, mw.mn,
                index >= 0 ? AsmUtility.getArgumentIndex(mw.mn, index) : -1, stat
        ));

        InstructionCreator.insertBefore(mw.mn.instructions, newStart);
        mw.mn.instructions.add(newEnd);

        return true;
    }

    /**
     * Instance methods start at -1 and static ones at 0, and the first matching parameter i
     * overrides this with i+1. For example, (Ljava/lang/String;Lorg/bson/conversions/Bson;)V
     * matches at i=1 and returns 2. A static method with no match returns 0, not -1.
     */
    private int offset(MethodWrapper mw) {

        Type[] type = Type.getArgumentTypes(mw.mn.desc);

        int offset = -1;
        if (AsmUtility.isStatic(mw.mn)) {
            offset = 0;
        }

        if (type.length > 0) {
            for (int i = 0; i < type.length; i++) {
                // Only exact descriptors count. A subtype such as BasicDBObject does not match.
                if ("[Lcom/mongodb/DBObject;".equals(type[i].getDescriptor()) ||
                        "Lcom/mongodb/DBObject;".equals(type[i].getDescriptor()) ||
                        "Lorg/bson/conversions/Bson;".equals(type[i].getDescriptor()) ||
                        "Ljava/lang/Object;".equals(type[i].getDescriptor()) ||
                        "Ljava/util/List;".equals(type[i].getDescriptor())) {
                    offset = i + 1;
                    break;
                }
            }
        }

        return offset;
    }

    private InsnList makeStartCode(ClassWrapper cw, MethodNode method, int parameterIndex, LocalVariableNode stat) {
        InsnList result = new InsnList();

        // Slot 0 is the first start argument, which is this in an instance method.
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createPushNode(method.name));
        String methodNaming = InstructionCreator.naming(cw, method);
        result.add(AsmUtility.createPushNode(HashUtil.hash(methodNaming)));
        result.add(AsmUtility.createPushNode(methodNaming));

        // When no parameter was chosen, null is passed in its place, so start always gets the same
        // number of arguments.
        if (parameterIndex != -1) {
            result.add(AsmUtility.createALOAD(parameterIndex));
        } else {
            result.add(AsmUtility.createACONST_NULL());
        }
        result.add(InstructionCreator.createInvokeStaticStart(builder));
        // The start result is stored straight into stat's slot, so the return and exception code
        // can reload it.
        result.add(new VarInsnNode(Opcodes.ASTORE, stat.index));

        return result;
    }

    private InsnList makeStopCode(LocalVariableNode stat) {
        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(stat));
        result.add(InstructionCreator.createInvokeStaticEnd(builder));
        return result;
    }

    /**
     * exceptionIndex is the slot holding the caught throwable. It is loaded after stat to match
     * the (Object, Throwable) order in EXIT_SIGNATURE.
     */
    private InsnList makeExitBlock(int exceptionIndex, LocalVariableNode stat) {

        InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(stat));
        result.add(AsmUtility.createALOAD(exceptionIndex));
        result.add(AsmUtility.createINVOKESTATIC(builder.getClassName(), builder.type.end(), EXIT_SIGNATURE));

        return result;
    }

}
