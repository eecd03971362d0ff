package aries.control.bci.type;

import aries.base.jdk.ProfileContext;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmContext;

/**
 * Single instance of a patch type bound to ProfileContext. Its start hook is wrap, which takes two
 * Objects and a String and returns an Object. create builds an AsmContext patch through a Builder
 * given this type's id, true and the type itself.
 */
public class ContextType extends SuperType {
    public static final IType TYPE = new ContextType();

    private ContextType() {
        super(ContextType.class, ProfileContext.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmContext.class);
    }

    @Override
    public String start() {
        return "wrap";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
    }
}
