/*
 * Single instance of a patch type bound to WrapperFactory, with paired hooks. open takes two
 * Strings and returns an Object. wrap takes a java.sql.Connection, an Object and a Throwable and
 * returns a Connection. create builds an AsmGetConnection through a Builder given this type's id,
 * true and the type.
 */
package aries.control.bci.type;

import aries.base.WrapperFactory;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmGetConnection;

public class GetConnectionType extends SuperType {
    public static final IType TYPE = new GetConnectionType();

    private GetConnectionType() {
        super(GetConnectionType.class, WrapperFactory.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmGetConnection.class);
    }

    @Override
    public String start() {
        return "open";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "wrap";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/sql/Connection;Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/sql/Connection;";
    }


}
