/*
 * Single instance of a patch type bound to ProfileException that overrides only an end hook and no
 * start hook. That hook is profile, which takes a Throwable and returns void. create builds an
 * AsmCustomException through a Builder given this type's id and the type.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileException;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCustomException;

public class ExceptionType extends SuperType {
    public static final IType TYPE = new ExceptionType();

    private ExceptionType() {
        super(ExceptionType.class, ProfileException.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmCustomException.class);
    }

    @Override
    public String end() {
        return "profile";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Throwable;)V";
    }

}
