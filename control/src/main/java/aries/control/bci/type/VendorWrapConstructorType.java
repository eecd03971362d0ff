/*
 * Singleton type that binds Object.class as its profile class and builds an AsmVendorWrapSuper
 * patch from the id and this instance; it names no start or end hook of its own.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmVendorWrapSuper;

public class VendorWrapConstructorType extends SuperType {

    public static final IType TYPE = new VendorWrapConstructorType();

    private VendorWrapConstructorType() {
        super(VendorWrapConstructorType.class, Object.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmVendorWrapSuper.class);
    }

}
