/*
 * Single instance of a patch type bound to ProfileDeploy; unlike its siblings, the instance is
 * exposed as INSTANCE rather than TYPE. deployWarStart takes a Parameter and returns an Object.
 * deployWarEnd takes Object, Object and Throwable and returns void. create builds an AsmDeployWar
 * through a Builder given this type's id and the type.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileDeploy;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmDeployWar;

public class DeployWarType extends SuperType {
    public static final IType INSTANCE = new DeployWarType();

    private DeployWarType() {
        super(DeployWarType.class, ProfileDeploy.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmDeployWar.class);
    }

    @Override
    public String start() {
        return "deployWarStart";
    }

    @Override
    public String startDescriptor() {
        return "(Laries/base/Parameter;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "deployWarEnd";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }

    /**
     * Fixed at true, the same as CustomMethodType and ExternalCallType, whose end hooks share this
     * Object, Object, Throwable shape.
     */
    public boolean captureReturnValue() {
        return true;
    }
}
