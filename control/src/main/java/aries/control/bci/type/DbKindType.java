/*
 * Single instance of a patch type bound to ProfileSQL. Its start hook is setKind, which takes a
 * single byte and returns void. create builds an AsmDbKind patch through a Builder given only the
 * type.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileSQL;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmDbKind;

public class DbKindType extends SuperType {
    public static final IType TYPE = new DbKindType();

    private DbKindType() {
        super(DbKindType.class, ProfileSQL.class);
    }

    @Override
    public Patch create() {
        return new Builder(this).newInstance(AsmDbKind.class);
    }

    @Override
    public String start() {
        return "setKind";
    }

    @Override
    public String startDescriptor() {
        return "(B)V";
    }
}
