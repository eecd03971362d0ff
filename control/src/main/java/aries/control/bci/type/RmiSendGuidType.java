/*
 * Singleton type bound to ProfileRmi whose patch comes from AsmRmiSendGuid. It names a sendGuid
 * hook and a sendGuidEnd hook, each with its own JVM descriptor.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileRmi;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmRmiSendGuid;

public class RmiSendGuidType extends SuperType {
    public static final IType TYPE = new RmiSendGuidType();

    private RmiSendGuidType() {
        super(RmiSendGuidType.class, ProfileRmi.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmRmiSendGuid.class);
    }

    @Override
    public String start() {
        return "sendGuid";
    }

    @Override
    public String startDescriptor() {
        // Takes an Object, an int, a String, an int and a String; returns nothing.
        return "(Ljava/lang/Object;ILjava/lang/String;ILjava/lang/String;)V";
    }

    @Override
    public String end() {
        return "sendGuidEnd";
    }

    @Override
    public String endDescriptor() {
        // Takes one Object and returns nothing.
        return "(Ljava/lang/Object;)V";
    }
}
