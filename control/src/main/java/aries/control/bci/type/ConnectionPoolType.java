/*
 * Single instance of a patch type bound to ProfileDBConnection, with both a start and an end hook.
 * open takes int, String and Object and returns an Object. close takes an Object and a Throwable
 * and returns void. create builds an AsmAsyncServletRequest through a Builder given this type's
 * id, true and the type.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileDBConnection;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmAsyncServletRequest;

public class ConnectionPoolType extends SuperType {
    public static final IType TYPE = new ConnectionPoolType();

    private ConnectionPoolType() {
        super(ConnectionPoolType.class, ProfileDBConnection.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmAsyncServletRequest.class);
    }

    @Override
    public String start() {
        return "open";
    }

    @Override
    public String startDescriptor() {
        return "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
    }

    @Override
    public String end() {
        return "close";
    }

    @Override
    public String endDescriptor() {
        return "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    }
}
