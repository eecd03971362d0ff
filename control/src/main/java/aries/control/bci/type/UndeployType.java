/*
 * Singleton type that pairs ProfileDeploy with the AsmUndeploy patch. startMethod, start and
 * startDescriptor all derive from ProfileDeploy.UNDEPLOY, so the hook name and descriptor stay in
 * step with that MethodInfo.
 */
package aries.control.bci.type;

import aries.base.profile.MethodInfo;
import aries.base.profile.ProfileDeploy;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmUndeploy;

public class UndeployType extends SuperType {

    /**
     * Named INSTANCE, not TYPE, so callers must use that name.
     */
    public static final IType INSTANCE = new UndeployType();

    private UndeployType() {
        super(UndeployType.class, ProfileDeploy.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmUndeploy.class);
    }

    public MethodInfo startMethod() {
        return ProfileDeploy.UNDEPLOY;
    }

    @Override
    public String start() {
        return ProfileDeploy.UNDEPLOY.getName();
    }

    @Override
    public String startDescriptor() {
        return ProfileDeploy.UNDEPLOY.getDescriptor();
    }

}
