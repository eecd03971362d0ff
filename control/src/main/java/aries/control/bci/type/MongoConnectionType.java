package aries.control.bci.type;

import aries.base.profile.ProfileMongoDBConnection;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmMongoDbConnection;

public class MongoConnectionType extends SuperType {
    public static final IType TYPE = new MongoConnectionType();

    private MongoConnectionType() {
        super(MongoConnectionType.class, ProfileMongoDBConnection.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), this).newInstance(AsmMongoDbConnection.class);
    }

    @Override
    public String fieldName() {
        return "_ARIES_MONGODB_CONNECTION_KEY_";
    }

    @Override
    public String start() {
        return ProfileMongoDBConnection.INTERNAL_CONNECTION_INIT;
    }

    @Override
    public String startDescriptor() {
        return ProfileMongoDBConnection.INTERNAL_CONNECTION_INIT_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileMongoDBConnection.INTERNAL_CONNECTION_CLOSE;
    }

    @Override
    public String endDescriptor() {
        return ProfileMongoDBConnection.INTERNAL_CONNECTION_CLOSE_SIGNATURE;
    }
}
