package aries.control.bci.type;

import aries.base.profile.ProfileMongoDB;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmMongoDbCursor;

public class MongoDbCursorType extends SuperType {
    public static final IType TYPE = new MongoDbCursorType();

    private MongoDbCursorType() {
        super(MongoDbCursorType.class, ProfileMongoDB.class);
    }

    @Override
    public Patch create() {
        // the cursor's field, _j5_jf14_, that ProfileMongoDBImpl reads
        return new Builder("jf14_", this).newInstance(AsmMongoDbCursor.class);
    }

    @Override
    public String start() {
        return ProfileMongoDB.CURSOR_OPEN_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ProfileMongoDB.CURSOR_SIGNATURE;
    }

    @Override
    public String end() {
        return ProfileMongoDB.CURSOR_CLOSE_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ProfileMongoDB.CURSOR_SIGNATURE;
    }
}
