/*
 * Singleton type that pairs the SpringBoot3 profile class, named by a string, with the
 * AsmCaptureReturn patch. Its one hook, naming, has no end counterpart in this type.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class SpringRestClientNamingType extends SuperType {

    public static final IType TYPE = new SpringRestClientNamingType();

    private SpringRestClientNamingType() {
        super(SpringRestClientNamingType.class, "aries.base.profile.SpringBoot3");
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmCaptureReturn.class);
    }

    @Override
    public String start() {
        return "naming";
    }

    @Override
    public String startDescriptor() {
        // Takes a String, an Object and an int, and returns void.
        return "(Ljava/lang/String;Ljava/lang/Object;I)V";
    }
}
