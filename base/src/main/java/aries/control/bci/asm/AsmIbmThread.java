/*
 * Patches a thread class on IBM VMs. Each initialize method with the exact descriptor gets, before
 * every return, a call to the type's start hook with this and its ThreadType argument. When the
 * enable_detect_oom_on_thread setting is true, the first run method is also wrapped through
 * ThreadCommon. On other VMs the class is parsed and written back without these changes.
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

/**
 * AsmIbmThread for IBM thread
 */
public class AsmIbmThread extends ThreadCommon{

    private static final String INITIALIZE_METHOD_FOR_IBM = "initialize";
    private static final String INITIALIZE_METHOD_DESCRIPTOR_FOR_IBM = "(ZLjava/lang/ThreadGroup;Ljava/lang/ThreadType;Ljava/security/AccessControlContext;)V";
    private static final String PARAMETER_SIGNATURE_THREAD_FOR_IBM = "Ljava/lang/ThreadType;";

    private final Builder builder;

    public AsmIbmThread(Builder builder)
    {
        this.builder = builder;
    }

  /**
   * Methods that HookingUtils.isOverMethodBytes flags for the type's class are skipped. Every
   * matching initialize is patched, not only the first.
   */
  private void patchForIBMThreadInit(ClassWrapper classWrapper) {
    for (MethodWrapper mw : classWrapper.methodWrappers) {
      if (HookingUtils.isOverMethodBytes(builder.type.getClassName(), mw)) {
        continue;
      }
      if (INITIALIZE_METHOD_FOR_IBM.equals(mw.mn.name)
        && INITIALIZE_METHOD_DESCRIPTOR_FOR_IBM.equals(mw.mn.desc)) {
        patch(mw.mn);
      }
    }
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
        return patch(cw,builder.getId(),builder.getType());
    }

  @Override public byte[] patch(byte[] classfileBuffer) {
    ClassWrapper cw = AsmUtility.parse(classfileBuffer);
    // The OOM setting is read only on IBM VMs, since the other branch returns before reaching it.
    if (SystemProperty.IBM_VM) {
      patchForIBMThreadInit(cw);
    } else {
      return AsmUtility.toBytes(cw);
    }
    if (ConfigCache.getBoolean("enable_detect_oom_on_thread", false)){
      patch(cw);
    }

    return AsmUtility.toBytes(cw);
  }


  /**
   * Finds the first ThreadType argument, counting this as position 0. For initialize's (boolean,
   * ThreadGroup, ThreadType, AccessControlContext), i is 2, so threadIndex is 3.
   */
  public boolean patch(MethodNode method) {
    if (!AsmUtility.checkTarget(method)) {
      return false;
    }

    /*
      查找参数中我改装的对象的所在位置 <--- 从 0 开始计数，0表示this指针
      java.lang.Thread(
        boolean daemon,
        java.lang.ThreadGroup grouparg,
        java.lang.ThreadType present,
        java.security.AccessControlContext capture)
    */
    int threadIndex = -1;
    Type[] types = Type.getArgumentTypes(method.desc);
    for (int i = 0, count = types.length; i < count; i++) {
      String desc = types[i].getDescriptor();

      if (threadIndex < 0 && PARAMETER_SIGNATURE_THREAD_FOR_IBM.equals(desc)) {
        threadIndex = i + 1;
      }
    }

    if (threadIndex < 0) {
      Logger.info("can't trace ThreadType init");
    }


    // That position indexes the array from getFixedArgumentIndices to pick the local slot that
    // generateInstructions loads.
    int[] localIndex = AsmUtility.getFixedArgumentIndices(method);


    InsnList instructions = method.instructions;
    Iterator<AbstractInsnNode> iterator = instructions.iterator();
    while (iterator.hasNext()) {
      AbstractInsnNode instruction = iterator.next();
      // Each return gets its own copy of the start call, so the hook runs on every normal exit.
      if (AsmUtility.isReturnNode(instruction)) {
        instructions.insertBefore(instruction, generateInstructions(localIndex[threadIndex] ,builder.type));
      }
    }

    return true;
  }
}
