/*
 * Single instance of a patch type bound to ProfileCustomMethod, with paired hooks. start takes
 * int, String, int, String and Parameter and returns an Object. end takes Object, Object and
 * Throwable and returns void. create passes false, unlike the true used by several sibling types,
 * and builds an AsmCustomMethod.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileCustomMethod;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCustomMethod;

public class CustomMethodType extends SuperType {
    public static final IType TYPE = new CustomMethodType();

    private CustomMethodType() {
        super(CustomMethodType.class, ProfileCustomMethod.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmCustomMethod.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        return "(ILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "end";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

    /**
     * Fixed at true for this type, with no flag or config consulted.
     */
    public boolean captureReturnValue() {
        return true;
    }
}
