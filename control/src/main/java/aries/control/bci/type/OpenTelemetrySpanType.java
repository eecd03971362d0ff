package aries.control.bci.type;

import aries.base.profile.ProfileOpenTelemetrySpan;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmProfileWithParameter;

public class OpenTelemetrySpanType extends SuperType {
    public static final IType TYPE = new OpenTelemetrySpanType();

    private OpenTelemetrySpanType() {
        super(OpenTelemetrySpanType.class, ProfileOpenTelemetrySpan.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmProfileWithParameter.class);
    }

    @Override
    public String start() {
        return ProfileOpenTelemetrySpan.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileOpenTelemetrySpan.START_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileOpenTelemetrySpan.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileOpenTelemetrySpan.END_METHOD_SIGNATURE;
    }
}
