/*
 * Prepends bytecode to a method that reads the host and port from the instance's client field and
 * passes them to the builder's start hook. The public patch filters methods with
 * AsmUtility.checkTarget and hands accepted ones to the private overload. That overload inserts
 * the generated list at the method's head and always reports success. The code reads slot 0 as
 * this, so it expects an instance method on a class with a field named client of type
 * redis.clients.jedis.Client.
 */
package aries.control.bci.asm;

import aries.base.bci.InstructionCreator;
import aries.control.bci.Builder;
import aries.control.bci.Patch;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.org.objectweb.asm.tree.InsnList;
import aries.org.objectweb.asm.tree.MethodNode;

public class AsmRedisOpenClose implements Patch {

    private final Builder builder;

    public AsmRedisOpenClose(Builder builder) {
        this.builder = builder;
    }

    public boolean patch(final ClassWrapper cw, final MethodWrapper mw) {
        if (!AsmUtility.checkTarget(mw.mn))
            return false;
        return patch(cw, mw.mn);
    }

    private boolean patch(ClassWrapper cw, MethodNode mn) {
        InstructionCreator.insertBefore(mn.instructions, generateStartCode(cw));
        return true;
    }

    private InsnList generateStartCode(ClassWrapper cw) {
        InsnList instructions = new InsnList();
        // Two loads of this and the client field give the stack host String then port int, the
        // order in which the start hook receives them.
        instructions.add(AsmUtility.createALOAD(0));
        instructions.add(AsmUtility.createGETFIELD(cw, "client", "Lredis/clients/jedis/Client;"));
        instructions.add(AsmUtility.createINVOKEVIRTUAL("redis.clients.jedis.Client", "getHost", "()Ljava/lang/String;"));
        instructions.add(AsmUtility.createALOAD(0));
        instructions.add(AsmUtility.createGETFIELD(cw, "client", "Lredis/clients/jedis/Client;"));
        instructions.add(AsmUtility.createINVOKEVIRTUAL("redis.clients.jedis.Client", "getPort", "()I"));
        instructions.add(InstructionCreator.createInvokeStaticStart(builder));
        return instructions;
    }

}
