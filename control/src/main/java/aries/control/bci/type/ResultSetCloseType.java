/*
 * Singleton type bound to ProfileSQL whose patch comes from AsmJdbcObjectClose. Instead of name
 * and descriptor strings, it supplies its hook as the prebuilt ProfileSQL.RS_CLOSE_METHOD
 * MethodInfo.
 */
package aries.control.bci.type;

import aries.base.profile.MethodInfo;
import aries.base.profile.ProfileSQL;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmJdbcObjectClose;

public class ResultSetCloseType extends SuperType {
    public static final IType TYPE = new ResultSetCloseType();

    private ResultSetCloseType() {
        super(ResultSetCloseType.class, ProfileSQL.class);
    }

    @Override
    public Patch create() {
        // Uses the Builder form taking a String; ResultSetNextType and ResultSetOpenType pass this
        // same string.
        return new Builder(getId(), "_j5_jf_rs_", this).newInstance(AsmJdbcObjectClose.class);
    }

    public MethodInfo startMethod() {
        return ProfileSQL.RS_CLOSE_METHOD;
    }
}
