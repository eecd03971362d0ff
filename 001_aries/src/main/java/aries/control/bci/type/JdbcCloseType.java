package aries.control.bci.type;

import aries.base.sql.ConnectionTrace;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCloseJdbc;

public class JdbcCloseType extends SuperType {
    public static final IType TYPE = new JdbcCloseType();

    private JdbcCloseType() {
        super(JdbcCloseType.class, ConnectionTrace.class);
    }

    @Override
    public Patch create() {
        return (Patch) new Builder(getId(), true, this).newInstance(AsmCloseJdbc.class);
    }

    @Override
    public String fieldName() {
        return "_ARIES_CONNECTION_KEY_";
    }

    @Override
    public String start() {
        return "release";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/lang/Object;)V";
    }


}
