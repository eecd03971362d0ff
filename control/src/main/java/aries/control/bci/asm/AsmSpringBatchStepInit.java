/*
 * Hooks constructors so that, just before each return, the builder's start hook is called with
 * naming values and the new object. Only <init> methods qualify. For JobExecution and
 * StepExecution only the listed constructor descriptors are patched, while constructors of any
 * other class passed in are patched without a descriptor check.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;

public class AsmSpringBatchStepInit implements Patch {

    private final Builder builder;

    public AsmSpringBatchStepInit(Builder builder) {
        this.builder = builder;
    }

    
    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        MethodNode mn = mw.mn;
        if (!"<init>".equals(mn.name))
            return false;
        // Only constructors taking a JobExecution, or a JobInstance, Long, JobParameters and
        // String, pass for JobExecution.
        if("org.springframework.batch.core.JobExecution".equals(cw.getClassName()))
            if(!"(Lorg/springframework/batch/core/JobExecution;)V".equals(mn.desc) && !"(Lorg/springframework/batch/core/JobInstance;Ljava/lang/Long;Lorg/springframework/batch/core/JobParameters;Ljava/lang/String;)V".equals(mn.desc)) return false;
        // For StepExecution, only constructors taking (String, JobExecution) or a single String
        // pass.
        if("org.springframework.batch.core.StepExecution".equals(cw.getClassName()))
            if(!"(Ljava/lang/String;Lorg/springframework/batch/core/JobExecution;)V".equals(mn.desc) && !"(Ljava/lang/String;)V".equals(mn.desc)) return false;
        return patch(cw, mn);
    }

    private boolean patch(ClassWrapper clazz, MethodNode method) {
        final InsnList instructions = method.instructions;
        final Iterator iterator = instructions.iterator();

        while (iterator.hasNext()) {
            final AbstractInsnNode instruction = (AbstractInsnNode) iterator.next();
            if (AsmUtility.isReturnNode(instruction)) {
                // Placed before the return rather than at entry, so the hook receives the object
                // after the constructor body ran; each return point gets its own freshly built
                // call.
                instructions.insertBefore(instruction, createStartInsnList(clazz, method));
            }
        }
        return true;
    }

    private InsnList createStartInsnList(ClassWrapper clazz, MethodNode method) {
        // builder.isSimpleName() selects which naming form createInsnListWithNaming emits ahead of
        // this and the start call.
        InsnList instructions = InstructionCreator.createInsnListWithNaming(clazz, method, builder.isSimpleName());

        instructions.add(AsmUtility.createALOAD(0));
        instructions.add(InstructionCreator.createInvokeStaticStart(builder));

        return instructions;
    }

}
