package aries.control.bci.type;

import aries.base.PlatformObjectCounter;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmOutOfMemory;

public class OutOfMemoryType extends SuperType {
    public static final IType TYPE = new OutOfMemoryType();

    private OutOfMemoryType() {
        super(OutOfMemoryType.class, PlatformObjectCounter.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmOutOfMemory.class);
    }

    @Override
    public String fieldName() {
        return PlatformObjectCounter.FIELD_NAME_OUT_OF_MEMORY;
    }

    @Override
    public String fieldDescriptor() {
        return PlatformObjectCounter.FIELD_SIGNATURE_OUT_OF_MEMORY;
    }
}
