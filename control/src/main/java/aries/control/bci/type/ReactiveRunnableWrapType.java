/*
 * Singleton type registered under aries.base.profile.ReactiveWrapper. create() builds its patch
 * from AsmConstructorInReactiveWrapper. start and startDescriptor return empty strings, while end
 * names the wrap hook.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmConstructorInReactiveWrapper;

public class ReactiveRunnableWrapType extends SuperType {
    public static final IType TYPE = new ReactiveRunnableWrapType();

    private ReactiveRunnableWrapType() {
        super(ReactiveRunnableWrapType.class, "aries.base.profile.ReactiveWrapper");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmConstructorInReactiveWrapper.class);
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
        // wrap takes a Runnable and an Object and returns a Runnable, the same type it receives
        // first.
        return "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/lang/Runnable;";
    }
}
