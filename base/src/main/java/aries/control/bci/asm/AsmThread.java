/*
 * Patches a thread class outside IBM VMs so that a start hook receives this and the thread's
 * String argument before each return of its setup method. It tries init with the newer descriptor,
 * then the older one, then the private constructor, stopping at the first that patches. The
 * enable_detect_oom_on_thread setting additionally wraps run through ThreadCommon. On IBM VMs the
 * class is written back without these changes.
 */
package aries.control.bci.asm;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.Builder;
import aries.control.bci.asm.util.HookingUtils;
import aries.org.objectweb.asm.Type;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.AbstractInsnNode;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;
import aries.util.SystemProperty;

import java.util.Iterator;

public class AsmThread extends ThreadCommon
{

    private static final String INIT_METHOD = "init";
    private static final String INIT_METHOD_DESCRIPTOR = "(Ljava/lang/ThreadGroup;Ljava/lang/Runnable;Ljava/lang/String;J)V";
    private static final String INIT_METHOD_DESCRIPTOR_NEW_17 = "(Ljava/lang/ThreadGroup;Ljava/lang/Runnable;Ljava/lang/String;JLjava/security/AccessControlContext;)V";
    // Java 14 and later: no init method, the private constructor does its work
    private static final String CONSTRUCTOR_DESCRIPTOR = "(Ljava/lang/ThreadGroup;Ljava/lang/Runnable;Ljava/lang/String;JLjava/security/AccessControlContext;Z)V";
    private static final String PARAMETER_SIGNATURE_STRING = "Ljava/lang/String;";

    private final Builder builder;

    public AsmThread(Builder builder)
    {
        this.builder = builder;
    }

    /**
     * Class level.
     *
     * @param cw Class wrapper
     * @return If return true, then need writer
     */
    @Override
    public boolean patch(ClassWrapper cw)
    {
        return patch(cw, builder.getId(), builder.getType());
    }

  @Override public byte[] patch(byte[] classfileBuffer) {
    ClassWrapper cw = AsmUtility.parse(classfileBuffer);
    if (SystemProperty.IBM_VM) {
      return AsmUtility.toBytes(cw);
    }

    // try the newer init descriptor first, then fall back to the older one
    if (!patch(cw, INIT_METHOD_DESCRIPTOR_NEW_17) && !patch(cw, INIT_METHOD_DESCRIPTOR)){
      // Reached only when neither init descriptor produced a patched method that passed
      // checkTarget.
      patch(cw, CONSTRUCTOR_DESCRIPTOR);
    }
    if (ConfigCache.getBoolean("enable_detect_oom_on_thread", false)){
      patch(cw);
    }

    return AsmUtility.toBytes(cw);
  }


	/**
	 * Returns the result for the first matching method, skipping those flagged by
	 * HookingUtils.isOverMethodBytes, and returns false when none matches.
	 */
	private boolean patch(ClassWrapper cw, String customizedDescriptor) {
    for (MethodWrapper mw : cw.methodWrappers) {
      if (HookingUtils.isOverMethodBytes(builder.type.getClassName(), mw)) {
        continue;
      }
      // By operator precedence, the name must be init, or <init> only when the constructor
      // descriptor was requested. In both cases the descriptor must equal customizedDescriptor
      // exactly.
      if ((INIT_METHOD.equals(mw.mn.name) || CONSTRUCTOR_DESCRIPTOR.equals(customizedDescriptor) && "<init>".equals(mw.mn.name))
        && customizedDescriptor.equals(mw.mn.desc)) {
        return patch(mw.mn);
      }
    }
    return false;
  }

    private boolean patch(MethodNode method)
    {
        if (!AsmUtility.checkTarget(method))
        {
            return false;
        }

        // For all three descriptors the String is the third argument, so nameIndex is 3, with this
        // counted as 0.
        int nameIndex = getNameIndex(method);
        if (nameIndex < 0)
        {
            Logger.info("I001", "can't trace ThreadType init");
        }
        // The array from getFixedArgumentIndices is indexed by that position to find the slot that
        // generateInstructions loads.
        int[] localIndex = AsmUtility.getFixedArgumentIndices(method);

        InsnList instructions = method.instructions;
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext())
        {
            AbstractInsnNode instruction = iterator.next();
            if (AsmUtility.isReturnNode(instruction))
            {
                instructions.insertBefore(instruction, generateInstructions(localIndex[nameIndex], builder.type));
            }
        }

        return true;

    }

    /**
     * Returns the position of the first String argument plus one, or -1 when there is none.
     */
    private int getNameIndex(MethodNode method)
    {
        int nameIndex = -1;
        Type[] types = Type.getArgumentTypes(method.desc);
        for (int i = 0, count = types.length; i < count; i++)
        {
            String desc = types[i].getDescriptor();

            if (nameIndex < 0 && PARAMETER_SIGNATURE_STRING.equals(desc))
            {
                nameIndex = i + 1;
            }
        }
        return nameIndex;
    }
}
