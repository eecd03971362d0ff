/*
 * Builds ASM instruction lists that add profiling hooks to methods. The hooks push a method's name
 * and hash, load its arguments and call a builder's static start method, keeping the result in a
 * stat local. They then call the static end method before each return and inside a catch-all
 * Throwable handler. The Builder supplies the hook class, the start and end names and descriptors,
 * and an id. Through the getLVName helpers that id names the locals these pieces share, so the
 * stat local given to start code is the one that end and catch code load.
 */
package aries.base.bci;

import aries.control.bci.Builder;
import aries.control.bci.asm.util.CatchBlockInstructionFactory;
import aries.control.bci.asm.util.InstructionFactory;
import aries.control.bci.asm.util.TryCatchWrapper;
import aries.control.bci.pointcut.TryCatchWrapperSelector;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;
import aries.util.HashUtil;

import java.util.Iterator;

@SuppressWarnings("unused")
public class InstructionCreator {
    private InstructionCreator() {
    }

    /*******************************************************************************************************************
     *
     * Common
     *
     ******************************************************************************************************************/
    public static InsnList createInsnListWithNaming(ClassWrapper clazz, MethodNode method) {
        // Defaults to the fully qualified class name with the method's real descriptor.
        return createInsnListWithNaming(clazz, method, false);
    }

    public static InsnList createInsnListWithNaming(ClassWrapper clazz, MethodNode method, boolean isSimpleName) {
        final InsnList instructions = new InsnList();
        final String naming = naming(clazz, method, isSimpleName);
        // Pushes two operands, the hash of the name first and then the name string, so a call
        // emitted after them takes them in that order.
        instructions.add(AsmUtility.createPushNode(HashUtil.hash(naming)));
        instructions.add(AsmUtility.createPushNode(naming));
        return instructions;
    }

    public static String naming(ClassWrapper clazz, MethodNode method) {
        return naming(clazz, method, false);
    }

    public static String naming(ClassWrapper clazz, MethodNode method, boolean isSimple) {
        StringBuilder sb = new StringBuilder();
        // The simple form keeps only the part after the last dot and always appends "()V",
        // whatever the real descriptor. For example, "a.b.Foo$ByteBuddy" with method "run" and
        // desc "(I)J" gives "Foo.run()V", while the full form gives "a.b.Foo.run(I)J". A name with
        // no dot gives lastIndexOf -1, so substring starts at 0 and keeps the whole name.
        if (isSimple) {
            sb.append(
                            removeByteByteBuddyString(clazz.getClassName().substring(clazz.getClassName().lastIndexOf('.') + 1)))
                    .append('.');
            sb.append(method.name).append("()V");
        } else {
            sb.append(removeByteByteBuddyString(clazz.getClassName())).append('.');
            sb.append(method.name).append(method.desc);
        }

        return sb.toString();
    }

    private static String removeByteByteBuddyString(String name) {
        // Removes every occurrence of "$ByteBuddy", wherever it appears in the name.
        return name.replace("$ByteBuddy", "");
    }

    /**
     * Each local variable name is the role prefix, then the builder id, then a trailing
     * underscore, so id "12" gives "_b12_". The distinct prefixes keep the several locals of one
     * builder apart.
     */
    public static String getLVNameParameter(String id) {
        return concatenate("_b", id);
    }

    public static String getLVNameTraceStat(String id) {
        return concatenate("_c", id);
    }

    public static String getLVNameExceptionHandler(String id) {
        return concatenate("_d", id);
    }

    public static String getLVNameReturnValue(String id) {
        return concatenate("_e", id);
    }


    public static String getLVNameJsrReturnAddress(String id) {
        return concatenate("_f", id);
    }


    public static String getJsrReturnAddress(String id) {
        return concatenate("_z", id);
    }

    private static String concatenate(String prefix, String id) {
        return prefix + id + "_";
    }

    /*******************************************************************************************************************
     *
     * Insertion
     *
     ******************************************************************************************************************/
    public static void wrapTryCatchThrowableAndPropagate(MethodNode method, LocalVariableNode stat, Builder builder) {
        // The catch block pushes a null for the return-value slot, but only when the builder's
        // type captures return values. It then pushes the stat local and the caught exception and
        // calls end. The JVM requires these operands to match endDescriptor in count and order, so
        // captureReturnValue and endDescriptor have to agree.
        wrapTryCatchThrowableAndPropagate(method, InstructionCreator.getLVNameExceptionHandler(builder.getId()), InstructionCreator.getLVNameJsrReturnAddress(builder.getId()), exception -> {
            final InsnList instructions = new InsnList();
            if (builder.type.captureReturnValue()) {
                instructions.add(AsmUtility.createACONST_NULL());
            }
            instructions.add(AsmUtility.createALOAD(stat));
            instructions.add(AsmUtility.createALOAD(exception));
            instructions.add(createInvokeStaticEnd(builder));
            return instructions;
        });
    }

    public static void wrapTryCatchThrowableAndPropagate(MethodNode target, String exceptionVariableName, String jsrReturnAddressNameIfNeed, CatchBlockInstructionFactory factory) {
        // Uses the wrapper returned by the shared TryCatchWrapperSelector instance.
        wrapTryCatchThrowableAndPropagate(TryCatchWrapperSelector.getInstance(), target, exceptionVariableName, jsrReturnAddressNameIfNeed, factory);
    }

    public static void wrapTryCatchThrowableAndPropagate(TryCatchWrapper wrapper, MethodNode target, String exceptionVariableName, String jsrReturnAddressNameIfNeed, CatchBlockInstructionFactory factory) {
        // The Throwable local is added to the method before wrapping, so the factory already has a
        // variable that holds the caught exception. The jsr local name is passed through
        // unchanged.
        LocalVariableNode exception = AsmUtility.addNewLocalVariable(target, exceptionVariableName, Type.getType(Throwable.class), null, null);
        wrapper.wrapThrowableAndPropagate(target, exception, jsrReturnAddressNameIfNeed, factory);
    }

    public static void insertBefore(InsnList target, InstructionFactory factory) {
        // Inserting before the current first node puts the new code at the very start of the
        // method body, ahead of every existing instruction.
        target.insertBefore(target.getFirst(), factory.create());
    }

    public static void insertBefore(InsnList target, AbstractInsnNode in) {
        target.insertBefore(target.getFirst(), in);
    }

    public static void insertBefore(InsnList target, InsnList insnList) {
        target.insertBefore(target.getFirst(), insnList);
    }

    public static void insertBeforeAllReturnInstrument(MethodNode method, LocalVariableNode stat, Builder builder) {
        // Before every return this pushes the stat local and a null exception and calls end. No
        // return value is pushed, unlike the overload with labels.
        insertBeforeAllReturnInstrument(method.instructions, () -> {
            final InsnList instructions = new InsnList();
            instructions.add(AsmUtility.createALOAD(stat));
            instructions.add(AsmUtility.createACONST_NULL());
            instructions.add(createInvokeStaticEnd(builder));
            return instructions;
        });
    }

    public static void insertBeforeAllReturnInstrument(MethodNode method, LocalVariableNode stat, Builder builder, LabelNode start, LabelNode end) {
        insertBeforeAllReturnInstrument(method.instructions, () -> {
            final InsnList instructions = new InsnList();
            // aloadWrapReturn adds its return-value instructions first, using a local named from
            // the builder id within the start and end labels. Those instructions therefore come
            // ahead of stat and the null in the end call.
            AsmCommon.aloadWrapReturn(instructions, method, InstructionCreator.getLVNameReturnValue(builder.getId()), start, end);
            instructions.add(AsmUtility.createALOAD(stat));
            instructions.add(AsmUtility.createACONST_NULL());
            // This is the same call that createInvokeStaticEnd builds.
            instructions.add(AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor()));
            return instructions;
        });
    }


    public static void insertBeforeAllReturnInstrument(InsnList target, InstructionFactory factory) {
        Iterator<AbstractInsnNode> iterator = target.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insnNode = iterator.next();
            if (AsmUtility.isReturnNode(insnNode)) {
                // factory.create() runs once per return, so each site gets its own nodes, because
                // an ASM node can belong to only one list. A method with three returns gets three
                // copies. The new code lands before the current node, behind the iterator, so it
                // is not visited again.
                target.insertBefore(insnNode, factory.create());
            }
        }
    }

    public static void insertBeforePutFieldInstrument(InsnList target, InstructionFactory factory) {
        Iterator<AbstractInsnNode> iterator = target.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insnNode = iterator.next();
            // Same scheme as for returns, applied to each node that isPutFieldNode accepts.
            if (AsmUtility.isPutFieldNode(insnNode)) {
                target.insertBefore(insnNode, factory.create());
            }
        }
    }

    /*******************************************************************************************************************
     *
     * Code Creation
     *
     ******************************************************************************************************************/
    public static InsnList createStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode parameter, Builder builder) {
        // With no stat local, the result of start is not stored.
        return createStartCode(clazz, method, null, parameter, builder);
    }

    public static InsnList createStartCode(ClassWrapper clazz, MethodNode method, LocalVariableNode stat, LocalVariableNode parameter, Builder builder) {
        return createStartCode(clazz, method, true, stat, parameter, builder);
    }

    public static InsnList createStartCode(ClassWrapper clazz, MethodNode method, boolean naming, LocalVariableNode stat, LocalVariableNode parameter, Builder builder) {
        // With naming on, the list begins with the hash and name, built using the builder's
        // simple-name setting. start therefore receives those two ahead of whatever aloadArgs
        // pushes.
        final InsnList instructions = naming ? createInsnListWithNaming(clazz, method, builder.isSimpleName()) : new InsnList();
        AsmCommon.aloadArgs(instructions, method, parameter, null);
        instructions.add(createInvokeStaticStart(builder));
        // The reference returned by start is saved in stat with ASTORE so that end and catch code
        // can load it later. Without stat, nothing is stored here.
        if (stat != null) {
            instructions.add(new VarInsnNode(Opcodes.ASTORE, stat.index));
        }
        return instructions;
    }

    public static InsnList createEndCode(MethodNode method, LocalVariableNode stat, LabelNode start, LabelNode end, Builder builder) {
        final InsnList instructions = new InsnList();
        // Same operand order as the labelled overload of insertBeforeAllReturnInstrument:
        // return-value handling, then stat, then a null exception.
        AsmCommon.aloadWrapReturn(instructions, method, InstructionCreator.getLVNameReturnValue(builder.getId()), start, end);

        instructions.add(AsmUtility.createALOAD(stat));
        instructions.add(AsmUtility.createACONST_NULL());
        instructions.add(createInvokeStaticEnd(builder));
        return instructions;
    }

    /*******************************************************************************************************************
     *
     * Node Creation
     *
     ******************************************************************************************************************/
    public static MethodInsnNode createInvokeStatic(Builder builder, String method, String descriptor) {
        // The owner class always comes from builder.type; only the method name and descriptor
        // vary.
        return AsmUtility.createINVOKESTATIC(builder.type.getClassName(), method, descriptor);
    }

    public static MethodInsnNode createInvokeStaticStart(Builder builder) {
        return AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.start(), builder.type.startDescriptor());
    }

    public static MethodInsnNode createInvokeStaticEnd(Builder builder) {
        return AsmUtility.createINVOKESTATIC(builder.type.getClassName(), builder.type.end(), builder.type.endDescriptor());
    }

    public static InsnList field(final Builder builder, ClassWrapper cw, FieldNode fn) {
        // field, objectOpen, objectClose and resultSetNext all produce the same sequence, a call
        // to the builder's start method with this and the field value. clearParameters instead
        // lets the caller choose the target method.
        return invokeStatic(cw, fn, builder.getClassName(), builder.startMethod(), builder.startMethodDescriptor());
    }

    public static InsnList objectOpen(final Builder builder, ClassWrapper cw, FieldNode fn) {
        return invokeStatic(cw, fn, builder.getClassName(), builder.startMethod(), builder.startMethodDescriptor());
    }

    public static InsnList objectClose(final Builder builder, ClassWrapper cw, FieldNode fn) {
        return invokeStatic(cw, fn, builder.getClassName(), builder.startMethod(), builder.startMethodDescriptor());
    }

    public static InsnList resultSetNext(final Builder builder, ClassWrapper cw, FieldNode fn) {
        return invokeStatic(cw, fn, builder.getClassName(), builder.startMethod(), builder.startMethodDescriptor());
    }

    public static InsnList clearParameters(ClassWrapper cw, FieldNode fn, String className, String methodName, String signature) {
        return invokeStatic(cw, fn, className, methodName, signature);
    }


    /**
     * Only valid in an instance method, since slot 0 is read as this. The two ALOAD 0 leave this,
     * this on the stack. GETFIELD then replaces the top this with the field value, leaving this,
     * value as the first two arguments of the static call.
     */
    private static InsnList invokeStatic(ClassWrapper cw, FieldNode fn, String className, String methodName, String signature) {
        final InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createALOAD(0));
        result.add(AsmUtility.createGETFIELD(cw, fn));
        result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
        return result;
    }

    /**
     * 입력값을 받을 메소드 동작이 끝나는 시점에서 동작하는 로직
     */
    public static InsnList exit(LocalVariableNode stat, LocalVariableNode exception, final String className, final String methodName, final String signature) {
        final InsnList result = new InsnList();
        result.add(AsmUtility.createALOAD(stat));
        // When exception is null, ACONST_NULL takes its place, so the called method always gets
        // two operands: stat, and an exception or null.
        if (exception == null) {
            result.add(AsmUtility.createACONST_NULL());
        } else {
            result.add(AsmUtility.createALOAD(exception));
        }
        result.add(AsmUtility.createINVOKESTATIC(className, methodName, signature));
        return result;
    }


}
