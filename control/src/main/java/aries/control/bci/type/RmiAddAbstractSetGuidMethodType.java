/*
 * Singleton type bound to ProfileRmi whose only override is create(). That method builds a patch
 * from AsmRmiAddAbstractSetGuidMethod through the Builder form taking just the id and this type;
 * start and end are not overridden here.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileRmi;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmRmiAddAbstractSetGuidMethod;

public class RmiAddAbstractSetGuidMethodType extends SuperType {
    public static final IType TYPE = new RmiAddAbstractSetGuidMethodType();

    private RmiAddAbstractSetGuidMethodType() {
        super(RmiAddAbstractSetGuidMethodType.class, ProfileRmi.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmRmiAddAbstractSetGuidMethod.class);
    }
}
