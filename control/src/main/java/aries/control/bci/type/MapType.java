package aries.control.bci.type;

import aries.base.PlatformObjectCounter;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmMap;

public class MapType extends SuperType {
    public static final IType TYPE = new MapType();

    private MapType() {
        super(MapType.class, PlatformObjectCounter.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmMap.class);
    }

    @Override
    public String start() {
        return PlatformObjectCounter.ADD_MAP;
    }

    @Override
    public String startDescriptor() {
        return PlatformObjectCounter.ADD_MAP_SIGNATURE;
    }
}
