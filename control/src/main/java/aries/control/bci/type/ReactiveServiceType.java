/*
 * Singleton type registered under aries.base.profile.ReactiveService. create() builds its patch
 * from AsmReactiveService, and the start/startReturn pair names the hooks with their JVM
 * descriptors.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveService;

public class ReactiveServiceType extends SuperType {
    public static final IType TYPE = new ReactiveServiceType();

    private ReactiveServiceType() {
        super(ReactiveServiceType.class, "aries.base.profile.ReactiveService");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveService.class);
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
        // startReturn takes one Object and returns an Object.
        return "(Ljava/lang/Object;)Ljava/lang/Object;";
    }
}
