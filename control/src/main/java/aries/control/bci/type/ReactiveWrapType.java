/*
 * Singleton type registered under the same class name as ReactiveServiceType,
 * aries.base.profile.ReactiveService. Its patch comes from AsmReactiveWrap instead. start and
 * startDescriptor return empty strings, and end names wrap.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveWrap;

public class ReactiveWrapType extends SuperType {
    public static final IType TYPE = new ReactiveWrapType();

    private ReactiveWrapType() {
        super(ReactiveWrapType.class, "aries.base.profile.ReactiveService");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveWrap.class);
    }

    @Override
    public String start() {
        return "";
    }

    @Override
    public String startDescriptor() {
        return "";
    }

    @Override
    public String end() {
        return "wrap";
    }

    @Override
    public String endDescriptor() {
        // wrap takes one Object and returns an Object.
        return "(Ljava/lang/Object;)Ljava/lang/Object;";
    }
}
