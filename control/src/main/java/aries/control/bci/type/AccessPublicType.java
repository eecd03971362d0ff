/*
 * Single instance of a patch type tied to Object. Each create call returns a new AsmPublic patch,
 * and the private constructor keeps TYPE the only instance.
 */
package aries.control.bci.type;

import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmPublic;

public class AccessPublicType extends SuperType {
    public static final IType TYPE = new AccessPublicType();

    private AccessPublicType() {
        super(AccessPublicType.class, Object.class);
    }

    @Override
    public Patch create() {
        return new AsmPublic();
    }
}
