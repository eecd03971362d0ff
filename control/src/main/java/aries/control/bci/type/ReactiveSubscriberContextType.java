/*
 * Singleton type registered under aries.base.profile.ReactiveSubscriberContext. create() builds
 * its patch from AsmReactiveSubscriberContext. Its hook names and descriptors match
 * ReactiveServiceType's; only the class name and the generator differ.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveSubscriberContext;

public class ReactiveSubscriberContextType extends SuperType {
    public static final IType TYPE = new ReactiveSubscriberContextType();

    private ReactiveSubscriberContextType() {
        super(ReactiveSubscriberContextType.class, "aries.base.profile.ReactiveSubscriberContext");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveSubscriberContext.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // Takes an int, a String and an Object and returns an Object.
        return "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "startReturn";
    }

    @Override
    public String endDescriptor() {
        // Takes one Object and returns an Object.
        return "(Ljava/lang/Object;)Ljava/lang/Object;";
    }
}
