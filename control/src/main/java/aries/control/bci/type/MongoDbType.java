package aries.control.bci.type;

import aries.base.profile.ProfileMongoDB;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmMongoDbCollection;

public class MongoDbType extends SuperType {
    public static final IType TYPE = new MongoDbType();

    private MongoDbType() {
        super(MongoDbType.class, ProfileMongoDB.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmMongoDbCollection.class);
    }

    @Override
    public String start() {
        return ProfileMongoDB.START_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileMongoDB.START_METHOD_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileMongoDB.END_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileMongoDB.END_METHOD_SIGNATURE;
    }
}
