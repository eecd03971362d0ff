/*
 * Records each JDBC parameter binding by inserting, at the start of a setter, setNull or
 * registerOutParameter method, a static call that receives the bound index or name and the value.
 * The public patch runs the pointcut validator, and the private patch then checks the argument
 * shape, obtains the parameter field and picks a path. registerOutParameter gets the builder's
 * generic start call. Every other method pushes the receiver, the object held in the field, the
 * key and the value, then calls the "set" overload whose descriptor matches the value's sort.
 * useField must be set before patching, because it decides how the field is obtained.
 */
package aries.control.bci.asm;

import aries.base.bci.AsmCommon;
import aries.base.bci.InstructionCreator;
import aries.base.config.ConfigCache;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmSqlBindParameter implements Patch {

    private final Builder builder;
    /**
     * Defaults to false. When true, the field comes from AsmUtility.ensureField. When false,
     * findField is used with a new public Object field as its fallback.
     */
    private boolean useField;

    public AsmSqlBindParameter(Builder builder) {
        this.builder = builder;
    }

    public void setUseField(boolean useField) {
        this.useField = useField;
    }

    @Override
    public boolean patch(ClassWrapper cw, MethodWrapper mw) {
        // Methods the validator rejects are left untouched and reported as not patched.
        if (!PointCutValidator.validation(cw, mw, true, true)) {
            return false;
        }
        return patch(cw, mw.mn);
    }

    /**
     * Inserts a call that records the bound parameter before the JDBC setter or
     * registerOutParameter body runs. Parameter names are passed instead of indices
     * when the option use_callablestatement_parameter_name is enabled.
     */
    private boolean patch(ClassWrapper cw, MethodNode mn) {

        // These are the declared argument types, without the receiver. For example, setInt(II)V
        // yields [INT, INT].
        Type[] argTypes = Type.getArgumentTypes(mn.desc);

        // Shape check on the name and argument count. A method that fails it is not patched.
        if (!ensureJdbcApi(mn, argTypes)) {
            return false;
        }

        // either add the parameter field to the class or look up an existing one
        FieldNode field = useField
                ? AsmUtility.ensureField(cw, "_j5_jf_param_")
                : AsmUtility.findField(cw, "_j5_jf_param_", AsmUtility.createPublicObjectField("_j5_jf_param_"));

        // registerOutParameter does not record a value, so it gets the builder's start call
        // instead of a per-type "set" call.
        if ("registerOutParameter".equals(mn.name)) {
            InstructionCreator.insertBefore(mn.instructions, registerOutParameter(mn));
        } else {
            InstructionCreator.insertBefore(mn.instructions, makeStartCode(cw, mn, argTypes, field));
        }

        return true;
    }

    /**
     * Returns true for registerOutParameter with at least two arguments, for any setNull, and for
     * any other method with at least two arguments. For example, setNull(I)V passes, while a
     * one-argument registerOutParameter fails.
     */
    private boolean ensureJdbcApi(MethodNode mn, Type[] argTypes) {
        if ("registerOutParameter".equals(mn.name) && argTypes.length >= 2) {
            return true;
        }
        return "setNull".equals(mn.name) || argTypes.length >= 2;
    }

    private InsnList makeStartCode(ClassWrapper cw, MethodNode mn, Type[] argTypes, FieldNode field) {
        // localIndex[0] is the receiver's slot, and localIndex[1] and localIndex[2] hold the first
        // and second arguments.
        int[] localIndex = AsmUtility.getFixedArgumentIndices(mn);
        // Decides once whether the first argument is loaded as a reference name or as an int
        // index. The set or setNull helper must then use the matching descriptor.
        boolean useParameterName = useParameterName(argTypes[0]);
        InsnList result = new InsnList();

        // [*) AriesCallableStatement context.
        result.add(AsmUtility.createALOAD(localIndex[0]));
        // [context]
        result.add(AsmUtility.createALOAD(localIndex[0]));
        // [context, context]
        result.add(AsmUtility.createGETFIELD(cw, field));
        // [context, JfParameter]
        result.add(useParameterName ? AsmUtility.createALOAD(localIndex[1]) : AsmUtility.createILOAD(localIndex[1]));
        // [context, JfParameter, name/index]

        if (mn.name.equals("setNull")) {
            // [context, JfParameter, name/index, Type]
            setNull(result, useParameterName);
        } else {
            // [context, JfParameter, name/index, Value]
            set(result, argTypes, localIndex, useParameterName);
        }

        // The "set" call consumes all four stacked values and returns void, so the original body
        // starts with an empty stack.
        return result;
    }

    /**
     * Adds a local of the parameter class type named from the builder id. It loads the arguments
     * through AsmCommon.aloadArgs and then invokes the builder's start method.
     */
    private InsnList registerOutParameter(MethodNode method) {
        LabelNode newStart = new LabelNode();
        LabelNode newEnd = new LabelNode();
        LocalVariableNode parameter = AsmUtility.addNewLocalVariable(method, InstructionCreator.getLVNameParameter(builder.getId()),
                AsmCommon.PARAMETER_CLASS_TYPE, newStart, newEnd);
        InsnList instructions = new InsnList();
        AsmCommon.aloadArgs(instructions, method, parameter, null);
        instructions.add(InstructionCreator.createInvokeStaticStart(builder));
        return instructions;
    }

    /**
     * The SQL type argument of setNull is not forwarded. A null String takes its place, so
     * setNull(1, type) calls the (Object, Object, I, String)V overload with index 1 and null.
     */
    private void setNull(InsnList result, boolean useParameterName) {
        // [context, JfParameter, name/index]
        result.add(AsmUtility.createPushNode(null));
        // [context, JfParameter, name/index, null]
        result.add(createInsnNode(ensureDescription(useParameterName), "Ljava/lang/String;)V"));
        // [context, JfParameter, void(name/index, Type<null>)]
    }

    /**
     * argTypes[1] is the bound value's type, and its sort picks both the load opcode and the
     * overload. CHAR, BYTE and SHORT share the INT case because ILOAD pushes them as int. LONG and
     * DOUBLE need LLOAD and DLOAD because they fill two slots. A String value gets a String
     * overload, and any other reference, arrays included, goes to the Object overload.
     */
    private void set(InsnList result, Type[] argTypes, int[] localIndex, boolean useParameterName) {
        // method sign length >= 2
        switch (argTypes[1].getSort()) {
            case Type.BOOLEAN:
                result.add(AsmUtility.createILOAD(localIndex[2]));
                if (useParameterName) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Z)V"));
                } else {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;IZ)V"));
                }
                break;
            case Type.CHAR:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
                result.add(AsmUtility.createILOAD(localIndex[2]));
                if (useParameterName) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;I)V"));
                } else {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;II)V"));
                }
                break;
            case Type.FLOAT:
                result.add(AsmUtility.createFLOAD(localIndex[2]));
                if (useParameterName) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;F)V"));
                } else {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;IF)V"));
                }
                break;
            case Type.LONG:
                result.add(AsmUtility.createLLOAD(localIndex[2]));
                if (useParameterName) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;J)V"));
                } else {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;IJ)V"));
                }
                break;
            case Type.DOUBLE:
                result.add(AsmUtility.createDLOAD(localIndex[2]));
                if (useParameterName) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;D)V"));
                } else {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;ID)V"));
                }
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                result.add(AsmUtility.createALOAD(localIndex[2]));
                if (useParameterName && argTypes[1].getDescriptor().equals("Ljava/lang/String;")) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V"));
                } else if (argTypes[1].getDescriptor().equals("Ljava/lang/String;")) {
                    result.add(InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/String;)V"));
                } else {
                    result.add(createInsnNode(ensureDescription(useParameterName), "Ljava/lang/Object;)V"));
                }
                break;
            // unknown Class method argument , do not pass the Object.
            default:
                result.add(AsmUtility.createPushNode("unknown " + argTypes[2].getDescriptor()));
                result.add(createInsnNode(ensureDescription(useParameterName), "Ljava/lang/String;)V"));
                break;
        }
    }

    private String ensureDescription(boolean useParameterName) {
        return useParameterName ? "Ljava/lang/String;" : "I";
    }

    /**
     * Joins the two fixed Object arguments with the key and suffix. For example, "I" plus
     * "Ljava/lang/Object;)V" gives "(Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V".
     */
    private MethodInsnNode createInsnNode(String middleDescription, String suffixDescription) {
        return InstructionCreator.createInvokeStatic(builder, "set", "(Ljava/lang/Object;Ljava/lang/Object;" + middleDescription + suffixDescription);
    }

    /**
     * True only when the configuration flag is on and the first argument is a String. For example,
     * setInt(II)V always takes the index path, whatever the flag says.
     */
    private boolean useParameterName(Type type) {
        return ConfigCache.getBoolean("use_callablestatement_parameter_name") && "Ljava/lang/String;".equals(type.getDescriptor());
    }

}
