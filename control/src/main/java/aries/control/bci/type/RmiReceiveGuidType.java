/*
 * Singleton type bound to ProfileRmi that names the receiveGuid hook. Its patch is built from
 * AsmRmiReceiveGuid through the Builder form without a boolean.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileRmi;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmRmiReceiveGuid;

public class RmiReceiveGuidType extends SuperType {
    public static final IType TYPE = new RmiReceiveGuidType();

    private RmiReceiveGuidType() {
        super(RmiReceiveGuidType.class, ProfileRmi.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmRmiReceiveGuid.class);
    }

    @Override
    public String start() {
        return "receiveGuid";
    }

    @Override
    public String startDescriptor() {
        // Takes a String, a long, a short and an int, and returns a String.
        return "(Ljava/lang/String;JSI)Ljava/lang/String;";
    }
}
