/*
 * Singleton type bound to ProfileSQL whose patch comes from AsmJdbcResultSetNext. Its hook is
 * given as the prebuilt ProfileSQL.RS_NEXT_METHOD MethodInfo rather than as name and descriptor
 * strings.
 */
package aries.control.bci.type;

import aries.base.profile.MethodInfo;
import aries.base.profile.ProfileSQL;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmJdbcResultSetNext;

public class ResultSetNextType extends SuperType {
    public static final IType TYPE = new ResultSetNextType();

    private ResultSetNextType() {
        super(ResultSetNextType.class, ProfileSQL.class);
    }

    @Override
    public Patch create() {
        // Same String argument as the ResultSetCloseType and ResultSetOpenType builders.
        return new Builder(getId(), "_j5_jf_rs_", this).newInstance(AsmJdbcResultSetNext.class);
    }

    public MethodInfo startMethod() {
        return ProfileSQL.RS_NEXT_METHOD;
    }
}
