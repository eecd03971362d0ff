/*
 * Singleton type that pairs ProfileMethod with the AsmStackTrace patch, built from the id and this
 * instance with no flag. Its hook is stackTrace.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileMethod;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmStackTrace;

public class StackTraceType extends SuperType {

    public static final IType TYPE = new StackTraceType();

    private StackTraceType() {
        super(StackTraceType.class, ProfileMethod.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmStackTrace.class);
    }

    @Override
    public String start() {
        return "stackTrace";
    }

    @Override
    public String startDescriptor() {
        // Takes one String and returns void.
        return "(Ljava/lang/String;)V";
    }

}
