package aries.control.bci.type;

import aries.base.sql.ConnectionTrace;
import aries.control.bci.Builder;
import aries.control.bci.Constants;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmNativeSql;

public class JdbcNativeSqlType extends SuperType {
    public static final IType TYPE = new JdbcNativeSqlType();

    private JdbcNativeSqlType() {
        super(JdbcNativeSqlType.class, ConnectionTrace.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmNativeSql.class);
    }

    @Override
    public String fieldName() {
        return Constants.ARIES_CONNECTION_KEY;
    }

    @Override
    public String start() {
        return ConnectionTrace.IS_REQUESTSESSION_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ConnectionTrace.IS_REQUESTSESSION_METHOD_SIGNATURE;
    }

    @Override
    public String end() {
        return ConnectionTrace.GET_IDENTITY_METHOD;
    }

    @Override
    public String endDescriptor() {
        return ConnectionTrace.GET_IDENTITY_METHOD_SIGNATURE;
    }
}
