package aries.core;

import aries.annotaion.ClientDef;
import aries.util.FieldNameMap;

/**
 * Types of the monitored objects whose realtime data is sent.
 */
@ClientDef
public class OTypeDef {
    private OTypeDef() {}

    /** a Java instance (an agent), oid = {@link SystemOidFactory#createInstanceOid(short)} */
    public static final byte INSTANCE = 1;

    public static final FieldNameMap names = FieldNameMap.toMap(OTypeDef.class);
}
