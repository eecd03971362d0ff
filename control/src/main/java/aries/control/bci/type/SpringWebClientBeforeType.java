/*
 * Singleton type that pairs the SpringWebClient profile class, named by a string, with the
 * AsmBeforeWithParameter patch. It defines only a start hook, before, and no end hook.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmBeforeWithParameter;

public class SpringWebClientBeforeType extends SuperType {

    public static final IType TYPE = new SpringWebClientBeforeType();

    private SpringWebClientBeforeType() {
        super(SpringWebClientBeforeType.class, "aries.base.profile.SpringWebClient");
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
        // Takes an int, a String and a Parameter, and returns void rather than an Object.
        return "(ILjava/lang/String;Laries/base/Parameter;)V";
    }
}
