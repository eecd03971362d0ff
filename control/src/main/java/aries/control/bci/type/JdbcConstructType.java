package aries.control.bci.type;

import aries.base.sql.ConnectionTrace;
import aries.control.bci.Builder;
import aries.control.bci.Constants;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmConstructJdbc;

public class JdbcConstructType extends SuperType {
    public static final IType TYPE = new JdbcConstructType();

    private JdbcConstructType() {
        super(JdbcConstructType.class, ConnectionTrace.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmConstructJdbc.class);
    }

    @Override
    public String fieldName() {
        return Constants.ARIES_CONNECTION_KEY;
    }

    @Override
    public String start() {
        return ConnectionTrace.REGIST_METHOD;
    }

    @Override
    public String startDescriptor() {
        return ConnectionTrace.REGIST_METHOD_SIGNATURE;
    }
}
