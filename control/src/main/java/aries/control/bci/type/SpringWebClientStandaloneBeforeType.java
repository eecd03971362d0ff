/*
 * Singleton type with the same patch, flag and hook as SpringWebClientBeforeType. It differs only
 * in binding to the profile class named aries.base.profile.SpringWebClientStandalone.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmBeforeWithParameter;

public class SpringWebClientStandaloneBeforeType extends SuperType {

    public static final IType TYPE = new SpringWebClientStandaloneBeforeType();

    private SpringWebClientStandaloneBeforeType() {
        super(SpringWebClientStandaloneBeforeType.class, "aries.base.profile.SpringWebClientStandalone");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmBeforeWithParameter.class);
    }

    @Override
    public String start() {
        return "before";
    }

    @Override
    public String startDescriptor() {
        // Takes an int, a String and a Parameter, and returns void.
        return "(ILjava/lang/String;Laries/base/Parameter;)V";
    }
}
