/*
 * Holds byte codes 1 to 3 for language types, plus a FieldNameMap built from this class when it
 * loads.
 */
package aries.def;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

@ClientDef
public class LanguageTypeDef {
    public final static byte JAVA = 1;
    public final static byte DOT_NET = 2;
    public final static byte PHP = 3;

	public static FieldNameMap names = FieldNameMap.toMap(LanguageTypeDef.class);

    private LanguageTypeDef() {
    }
}
