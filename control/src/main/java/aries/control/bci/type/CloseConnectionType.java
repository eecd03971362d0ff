/*
 * Single instance of a patch type bound to WrapperFactory. Its start hook is unwrap, which takes a
 * java.sql.Connection and returns a Connection. create builds an AsmCloseConnection patch through
 * a Builder given this type's id, true and the type.
 */
package aries.control.bci.type;

import aries.base.WrapperFactory;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCloseConnection;

public class CloseConnectionType extends SuperType {
    public static final IType TYPE = new CloseConnectionType();

    private CloseConnectionType() {
        super(CloseConnectionType.class, WrapperFactory.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmCloseConnection.class);
    }

    @Override
    public String start() {
        return "unwrap";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/sql/Connection;)Ljava/sql/Connection;";
    }

}
