/*
 * Singleton instrumentation type registered under the class name
 * aries.base.profile.ReactiveRunnable. create() passes this type's id and itself to a Builder and
 * instantiates the patch from AsmReactiveRunnable; start/end name the hooks and give their JVM
 * descriptors.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmReactiveRunnable;

public class ReactiveRunnableType extends SuperType {
    public static final IType TYPE = new ReactiveRunnableType();

    private ReactiveRunnableType() {
        super(ReactiveRunnableType.class, "aries.base.profile.ReactiveRunnable");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmReactiveRunnable.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // Descriptor: an int, a String and an Object in, an Object out.
        return "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        // The first parameter is Object, the type start returns, followed by a Throwable; returns
        // nothing.
        return "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }
}
