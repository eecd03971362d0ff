/*
 * Byte codes 1 through 12, consecutive with no gaps; the private constructor keeps the class from
 * being instantiated, and the final names is built from this class.
 */
package aries.core;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

@ClientDef
public class TextTypeDef {
    private TextTypeDef() {}

    public static final byte METHOD = 1;

    public static final byte SQL = 2;

    public static final byte DETAIL_MSG = 3;

    public static final byte SERVICE = 4;

    public static final byte EXTERNALCALL = 5;

    public static final byte BROWSER_INFO = 6;

    public static final byte THREAD_NAME = 7;

    public static final byte THREAD_STACK = 8;

    public static final byte USER_ID = 9;

    public static final byte DBC = 10;

    public static final byte STACK_TRACE = 11;

    public static final byte DB_CONNECTION = 12;

    public static final FieldNameMap names = FieldNameMap.toMap(TextTypeDef.class);
}
