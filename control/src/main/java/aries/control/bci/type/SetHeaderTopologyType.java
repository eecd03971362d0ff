/*
 * Singleton type that pairs ProfileStart with the AsmProfileStart patch. create() builds that
 * patch through Builder from the type's id, a false flag and this instance, and the start methods
 * name the hook to call.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileStart;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileStart;

public class SetHeaderTopologyType extends SuperType {

    public static final IType TYPE = new SetHeaderTopologyType();

    private SetHeaderTopologyType() {
        super(SetHeaderTopologyType.class, ProfileStart.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), false, this).newInstance(AsmProfileStart.class);
    }

    @Override
    public String start() {
        return "start";
    }

    @Override
    public String startDescriptor() {
        // JVM descriptor: takes an int, a String and a Parameter, and returns an Object.
        return "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    }

}
