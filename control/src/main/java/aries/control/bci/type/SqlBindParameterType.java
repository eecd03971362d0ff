/*
 * Singleton type that pairs ProfileSQL with the AsmSqlBindParameter patch, built with the id and a
 * true flag. Its single hook is register.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileSQL;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmSqlBindParameter;

public class SqlBindParameterType extends SuperType {

    public static final IType TYPE = new SqlBindParameterType();

    private SqlBindParameterType() {
        super(SqlBindParameterType.class, ProfileSQL.class);
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmSqlBindParameter.class);
    }

    @Override
    public String start() {
        return "register";
    }

    @Override
    public String startDescriptor() {
        // Takes only a Parameter and returns void.
        return "(Laries/base/Parameter;)V";
    }
}
