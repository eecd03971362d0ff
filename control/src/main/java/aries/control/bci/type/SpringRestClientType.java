/*
 * Singleton type that pairs the SpringBoot3 profile class with the AsmExternalCall patch, built
 * with a false flag. start and end name the hooks, and captureReturnValue reports true with no
 * condition.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmExternalCall;

public class SpringRestClientType extends SuperType {

    public static final IType TYPE = new SpringRestClientType();

    private SpringRestClientType() {
        super(SpringRestClientType.class, "aries.base.profile.SpringBoot3");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmExternalCall.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // Takes a byte, an int, a String, an int, a String and a Parameter, in that order, and
        // returns an Object.
        return "(BILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        // Takes two Objects and a Throwable, and returns void.
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

	public boolean captureReturnValue() {
		return true;
	}
}
