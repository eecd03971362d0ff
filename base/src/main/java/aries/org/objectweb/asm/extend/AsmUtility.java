package aries.org.objectweb.asm.extend;

import aries.base.Hooking;
import aries.base.config.Config;
import aries.org.objectweb.asm.ClassReader;
import aries.org.objectweb.asm.ClassWriter;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.AnnotationNode;
import aries.org.objectweb.asm.tree.FieldInsnNode;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InnerClassNode;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.IntInsnNode;
import aries.org.objectweb.asm.tree.LabelNode;
import aries.org.objectweb.asm.tree.LdcInsnNode;
import aries.org.objectweb.asm.tree.LocalVariableNode;
import aries.org.objectweb.asm.tree.MethodInsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.TypeInsnNode;
import aries.org.objectweb.asm.tree.VarInsnNode;
import aries.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the patches: reading and writing a class, creating instructions, fields and local variables,
 * access predicates. Class names may be given dotted ("aries.base.Parameter") or internal ("aries/base/Parameter").
 */
public class AsmUtility {

    private static final String OBJECT = "java/lang/Object";

    private AsmUtility() {
    }

    /*******************************************************************************************************************
     * Class
     ******************************************************************************************************************/
    public static ClassWrapper parse(byte[] classfileBuffer) {
        ClassWrapper cw = new ClassWrapper();
        new ClassReader(classfileBuffer).accept(cw, ClassReader.EXPAND_FRAMES);
        return cw;
    }

    public static byte[] toBytes(ClassWrapper cw) {
        return toBytes(cw, true);
    }

    /**
     * Writes the class, computing the stack map frames (class files of Java 6 and later) and the max stack and locals.
     *
     * @param transforming true when the class is being transformed: the class hierarchy is then looked up through its
     *                     loader (Hooking.CONTEXT); false for a class built at run time (the thread's context loader)
     */
    public static byte[] toBytes(ClassWrapper cw, boolean transforming) {
        ClassLoader loader = transforming ? Hooking.CONTEXT.get() : Thread.currentThread().getContextClassLoader();
        int flags = (cw.version & 0xFFFF) >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
        ClassWriter writer = new HierarchyClassWriter(flags, loader, cw);
        cw.accept(writer);
        return writer.toByteArray();
    }

    /**
     * @return the class file of the class, read as a resource of the loader (the system loader for null), or null
     */
    public static byte[] readClassBytesOrNull(ClassLoader loader, String className) {
        String resource = className.replace('.', '/') + ".class";
        InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            return FileUtil.readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            FileUtil.close(in);
        }
    }

    static ClassReader readClassOrNull(ClassLoader loader, String className) {
        byte[] bytes = readClassBytesOrNull(loader, className);
        try {
            return bytes != null ? new ClassReader(bytes) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String[] getAllInterfaceNames(ClassWrapper cw) {
        return cw.getAllInterfaceNames();
    }

    /**
     * @return the class names of the annotations of the class
     */
    public static String[] getAnnotations(ClassWrapper cw) {
        List<String> names = new ArrayList<String>();
        addAnnotations(cw.visibleAnnotations, names);
        addAnnotations(cw.invisibleAnnotations, names);
        return names.toArray(new String[0]);
    }

    private static void addAnnotations(List<AnnotationNode> annotations, List<String> names) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                names.add(Type.getType(annotation.desc).getClassName());
            }
        }
    }

    public static String convertForAgent(String className) {
        return className != null ? className.replace('/', '.') : null;
    }

    public static String toClassDesc(String className) {
        return "L" + internalName(className) + ";";
    }

    private static String internalName(String className) {
        return className.replace('.', '/');
    }

    /*******************************************************************************************************************
     * Access
     ******************************************************************************************************************/
    public static boolean isPublic(ClassWrapper cw) {
        return (cw.access & Opcodes.ACC_PUBLIC) != 0;
    }

    public static boolean isPublic(InnerClassNode innerClass) {
        return (innerClass.access & Opcodes.ACC_PUBLIC) != 0;
    }

    public static boolean isPublic(FieldNode field) {
        return (field.access & Opcodes.ACC_PUBLIC) != 0;
    }

    public static boolean isPublic(MethodNode method) {
        return (method.access & Opcodes.ACC_PUBLIC) != 0;
    }

    public static boolean isPrivate(MethodNode method) {
        return (method.access & Opcodes.ACC_PRIVATE) != 0;
    }

    public static boolean isProtected(MethodNode method) {
        return (method.access & Opcodes.ACC_PROTECTED) != 0;
    }

    public static boolean isStatic(MethodNode method) {
        return (method.access & Opcodes.ACC_STATIC) != 0;
    }

    public static boolean isAbstract(MethodNode method) {
        return (method.access & Opcodes.ACC_ABSTRACT) != 0;
    }

    public static boolean isNative(MethodNode method) {
        return (method.access & Opcodes.ACC_NATIVE) != 0;
    }

    /**
     * @return true if the method has code to patch
     */
    public static boolean checkTarget(MethodNode method) {
        return !isAbstract(method) && !isNative(method) && method.instructions.size() > 0;
    }

    /**
     * @return true if the method has code to patch and is written in the class, not a bridge or other synthetic method
     */
    public static boolean checkTargetWithInner(MethodNode method) {
        return checkTarget(method) && (method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0;
    }

    /**
     * @return true if the method is a naming context lookup with code to patch
     */
    public static boolean checkTargetWithLookup(MethodNode method) {
        return checkTargetWithInner(method) && !isStatic(method) && "lookup".equals(method.name);
    }

    public static boolean isReturnNode(AbstractInsnNode insn) {
        return insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN;
    }

    public static boolean isPutFieldNode(AbstractInsnNode insn) {
        return insn.getOpcode() == Opcodes.PUTFIELD;
    }

    /**
     * @return true if the instruction reads a static field
     */
    public static boolean isStaticField(AbstractInsnNode insn) {
        return insn.getOpcode() == Opcodes.GETSTATIC;
    }

    /*******************************************************************************************************************
     * Local variables and arguments
     ******************************************************************************************************************/
    /**
     * Adds a local variable after the ones the method uses; it is listed in the local variable table when start and end are given.
     */
    public static LocalVariableNode addNewLocalVariable(MethodNode method, String name, Type type, LabelNode start, LabelNode end) {
        LocalVariableNode variable = new LocalVariableNode(name, type.getDescriptor(), null, start, end, method.maxLocals);
        method.maxLocals += type.getSize();
        if (start != null && end != null) {
            if (method.localVariables == null) {
                method.localVariables = new ArrayList<LocalVariableNode>();
            }
            method.localVariables.add(variable);
        }
        return variable;
    }

    /**
     * @param argument the argument number; for an instance method 0 is this and 1 the first argument
     * @return its local variable index, or -1
     */
    public static int getArgumentIndex(MethodNode method, int argument) {
        int[] indices = getFixedArgumentIndices(method);
        return argument >= 0 && argument < indices.length ? indices[argument] : -1;
    }

    /**
     * @return the local variable index of this (instance methods) and of each argument
     */
    public static int[] getFixedArgumentIndices(MethodNode method) {
        Type[] arguments = Type.getArgumentTypes(method.desc);
        boolean isStatic = isStatic(method);
        int[] indices = new int[arguments.length + (isStatic ? 0 : 1)];
        int index = 0;
        int i = 0;
        if (!isStatic) {
            indices[i++] = index++;
        }
        for (Type argument : arguments) {
            indices[i++] = index;
            index += argument.getSize();
        }
        return indices;
    }

    /**
     * @return the local variable index of the first argument of the type descriptor, or -1
     */
    public static int findFirstArgumentTypes(MethodNode method, String descriptor) {
        int index = isStatic(method) ? 0 : 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            if (argument.getDescriptor().equals(descriptor)) {
                return index;
            }
            index += argument.getSize();
        }
        return -1;
    }

    /*******************************************************************************************************************
     * Fields
     ******************************************************************************************************************/
    public static FieldNode createField(int access, Type type, String name) {
        return new FieldNode(access, name, type.getDescriptor(), null, null);
    }

    public static FieldNode createPublicObjectField(String name) {
        return createField(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, Type.getType(Object.class), name);
    }

    /**
     * @return the field of the class, or otherwise (a field inherited from a patched super class) the given one
     */
    public static FieldNode findField(ClassWrapper cw, String name, FieldNode otherwise) {
        for (FieldNode field : cw.fields) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        return otherwise;
    }

    /**
     * @return the field of the class, added as a public Object field if it has none
     */
    public static FieldNode ensureField(ClassWrapper cw, String name) {
        FieldNode field = findField(cw, name, null);
        if (field == null) {
            field = createPublicObjectField(name);
            cw.fields.add(field);
        }
        return field;
    }

    public static FieldNode ensureField(boolean useField, ClassWrapper cw, String name) {
        return useField ? ensureField(cw, name) : findField(cw, name, createPublicObjectField(name));
    }

    /*******************************************************************************************************************
     * Instructions
     ******************************************************************************************************************/
    public static AbstractInsnNode createPushNode(int value) {
        if (value >= -1 && value <= 5) {
            return new InsnNode(Opcodes.ICONST_0 + value);
        }
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            return new IntInsnNode(Opcodes.BIPUSH, value);
        }
        if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            return new IntInsnNode(Opcodes.SIPUSH, value);
        }
        return new LdcInsnNode(Integer.valueOf(value));
    }

    public static AbstractInsnNode createPushNode(String value) {
        return value != null ? new LdcInsnNode(value) : createACONST_NULL();
    }

    public static InsnNode createACONST_NULL() {
        return new InsnNode(Opcodes.ACONST_NULL);
    }

    public static TypeInsnNode createNewNode(String className) {
        return new TypeInsnNode(Opcodes.NEW, internalName(className));
    }

    public static TypeInsnNode createCHECKCAST(Type type) {
        return new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName());
    }

    public static MethodInsnNode createMethodInsn(int opcode, String owner, String name, String descriptor) {
        return new MethodInsnNode(opcode, internalName(owner), name, descriptor, opcode == Opcodes.INVOKEINTERFACE);
    }

    public static MethodInsnNode createINVOKESTATIC(String owner, String name, String descriptor) {
        return createMethodInsn(Opcodes.INVOKESTATIC, owner, name, descriptor);
    }

    public static MethodInsnNode createINVOKEVIRTUAL(String owner, String name, String descriptor) {
        return createMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, descriptor);
    }

    public static FieldInsnNode createGETFIELD(ClassWrapper cw, FieldNode field) {
        return createGETFIELD(cw, field.name, field.desc);
    }

    public static FieldInsnNode createGETFIELD(ClassWrapper cw, String name, String descriptor) {
        return new FieldInsnNode(Opcodes.GETFIELD, cw.name, name, descriptor);
    }

    public static FieldInsnNode createPUTFIELD(ClassWrapper cw, FieldNode field) {
        return new FieldInsnNode(Opcodes.PUTFIELD, cw.name, field.name, field.desc);
    }

    public static FieldInsnNode createPUTSTATIC(Type owner, String name, String descriptor) {
        return new FieldInsnNode(Opcodes.PUTSTATIC, owner.getInternalName(), name, descriptor);
    }

    public static VarInsnNode createALOAD(int index) {
        return new VarInsnNode(Opcodes.ALOAD, index);
    }

    public static VarInsnNode createALOAD(LocalVariableNode variable) {
        return createALOAD(variable.index);
    }

    public static VarInsnNode createASTORE(int index) {
        return new VarInsnNode(Opcodes.ASTORE, index);
    }

    public static VarInsnNode createASTORE(LocalVariableNode variable) {
        return createASTORE(variable.index);
    }

    public static VarInsnNode createILOAD(int index) {
        return new VarInsnNode(Opcodes.ILOAD, index);
    }

    public static VarInsnNode createILOAD(LocalVariableNode variable) {
        return createILOAD(variable.index);
    }

    public static VarInsnNode createISTORE(LocalVariableNode variable) {
        return new VarInsnNode(Opcodes.ISTORE, variable.index);
    }

    public static VarInsnNode createLLOAD(int index) {
        return new VarInsnNode(Opcodes.LLOAD, index);
    }

    public static VarInsnNode createLLOAD(LocalVariableNode variable) {
        return createLLOAD(variable.index);
    }

    public static VarInsnNode createLSTORE(LocalVariableNode variable) {
        return new VarInsnNode(Opcodes.LSTORE, variable.index);
    }

    public static VarInsnNode createFLOAD(int index) {
        return new VarInsnNode(Opcodes.FLOAD, index);
    }

    public static VarInsnNode createFLOAD(LocalVariableNode variable) {
        return createFLOAD(variable.index);
    }

    public static VarInsnNode createFSTORE(LocalVariableNode variable) {
        return new VarInsnNode(Opcodes.FSTORE, variable.index);
    }

    public static VarInsnNode createDLOAD(int index) {
        return new VarInsnNode(Opcodes.DLOAD, index);
    }

    public static VarInsnNode createDLOAD(LocalVariableNode variable) {
        return createDLOAD(variable.index);
    }

    public static VarInsnNode createDSTORE(LocalVariableNode variable) {
        return new VarInsnNode(Opcodes.DSTORE, variable.index);
    }

    public static InsnNode createIRETURN() {
        return new InsnNode(Opcodes.IRETURN);
    }

    public static InsnNode createLRETURN() {
        return new InsnNode(Opcodes.LRETURN);
    }

    public static InsnNode createFRETURN() {
        return new InsnNode(Opcodes.FRETURN);
    }

    public static InsnNode createDRETURN() {
        return new InsnNode(Opcodes.DRETURN);
    }

    public static InsnNode createARETURN() {
        return new InsnNode(Opcodes.ARETURN);
    }

    public static InsnNode createRETURN() {
        return new InsnNode(Opcodes.RETURN);
    }

    public static InsnNode createATHROW() {
        return new InsnNode(Opcodes.ATHROW);
    }

    public static InsnNode createI2L() {
        return new InsnNode(Opcodes.I2L);
    }

    public static InsnNode createI2F() {
        return new InsnNode(Opcodes.I2F);
    }

    public static InsnNode createI2D() {
        return new InsnNode(Opcodes.I2D);
    }

    public static InsnNode createI2B() {
        return new InsnNode(Opcodes.I2B);
    }

    public static InsnNode createI2C() {
        return new InsnNode(Opcodes.I2C);
    }

    public static InsnNode createI2S() {
        return new InsnNode(Opcodes.I2S);
    }

    /**
     * Finds the common super class for the stack map frames in the class files of the loader, without loading classes
     * (a class loaded while it is being transformed would give a ClassCircularityError). For the classes written that
     * the configuration names, java/lang/Object (_use_default_super_class, _ignore_asm_common_super_class) or the
     * lookup of ASM through loaded classes (_asm_default_common_super_class, _asm_common_super_class) is taken instead.
     */
    private static class HierarchyClassWriter extends ClassWriter {
        private final ClassLoader loader;
        private final ClassWrapper cw;

        HierarchyClassWriter(int flags, ClassLoader loader, ClassWrapper cw) {
            super(flags);
            this.loader = loader;
            this.cw = cw;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            String className = cw.getClassName();
            if (Config._use_default_super_class || Config._ignore_asm_common_super_class.contains(className)) {
                return OBJECT;
            }
            if (Config._asm_default_common_super_class || Config._asm_common_super_class.contains(className)) {
                return super.getCommonSuperClass(type1, type2);
            }
            List<String> supers = superClasses(type1);
            for (String type : superClasses(type2)) {
                if (supers.contains(type)) {
                    return type;
                }
            }
            return OBJECT;
        }

        @Override
        protected ClassLoader getClassLoader() {
            return loader != null ? loader : super.getClassLoader();
        }

        /**
         * @return the class and its super classes; for an interface or an unknown class, it and java/lang/Object
         */
        private List<String> superClasses(String type) {
            List<String> supers = new ArrayList<String>();
            supers.add(type);
            String current = type;
            while (!OBJECT.equals(current)) {
                if (current.equals(cw.name)) {
                    current = cw.superName;
                } else {
                    ClassReader reader = readClassOrNull(loader, current);
                    current = reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? null : reader.getSuperName();
                }
                if (current == null) {
                    current = OBJECT;
                }
                supers.add(current);
            }
            return supers;
        }
    }
}
