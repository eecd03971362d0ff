package aries.org.objectweb.asm.extend;

import aries.base.AsmApi;
import aries.org.objectweb.asm.ClassVisitor;
import aries.org.objectweb.asm.FieldVisitor;
import aries.org.objectweb.asm.MethodVisitor;
import aries.org.objectweb.asm.Opcodes;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.tree.FieldNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.InsnNode;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.org.objectweb.asm.tree.VarInsnNode;

/**
 * Completes a JDBC wrapper class built from a *JWP template (already copied into the wrapper) with the vendor class
 * it wraps: the wrapper becomes concrete, takes the interfaces of the vendor class, and gets for every public method
 * of the vendor class that it lacks a method that calls it on the wrapped object (field inner).
 * Run it over the template: it adds nothing of the template a second time.
 */
public class MergeAdapter extends ClassVisitor {

    private static final String INNER_FIELD = "inner";

    private final ClassWrapper wrapper;
    private final ClassWrapper target;

    public MergeAdapter(ClassWrapper wrapper, ClassWrapper target) {
        super(AsmApi.VERSION);
        this.wrapper = wrapper;
        this.target = target;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        wrapper.access &= ~Opcodes.ACC_ABSTRACT;
        for (String interfaceName : target.interfaces) {
            if (!wrapper.interfaces.contains(interfaceName)) {
                wrapper.interfaces.add(interfaceName);
            }
        }
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        return null;
    }

    @Override
    public void visitEnd() {
        FieldNode inner = AsmUtility.findField(wrapper, INNER_FIELD, null);
        if (inner == null || !AsmUtility.isPublic(target)) {
            return;
        }
        for (MethodNode method : target.methods) {
            if (isDelegable(method) && !hasMethod(method)) {
                wrapper.methods.add(delegate(inner, method));
            }
        }
    }

    private boolean isDelegable(MethodNode method) {
        return AsmUtility.isPublic(method) && !AsmUtility.isStatic(method) && !method.name.startsWith("<")
                && (method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0;
    }

    private boolean hasMethod(MethodNode method) {
        for (MethodNode existing : wrapper.methods) {
            if (existing.name.equals(method.name) && existing.desc.equals(method.desc)) {
                return true;
            }
        }
        return false;
    }

    private MethodNode delegate(FieldNode inner, MethodNode method) {
        MethodNode delegate = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null,
                method.exceptions.toArray(new String[0]));
        InsnList code = delegate.instructions;
        code.add(AsmUtility.createALOAD(0));
        code.add(AsmUtility.createGETFIELD(wrapper, inner));
        code.add(AsmUtility.createCHECKCAST(Type.getObjectType(target.name)));
        int index = 1;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), index));
            index += argument.getSize();
        }
        code.add(AsmUtility.createMethodInsn(target.isInterface() ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL,
                target.name, method.name, method.desc));
        code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        delegate.maxLocals = index;
        return delegate;
    }
}
