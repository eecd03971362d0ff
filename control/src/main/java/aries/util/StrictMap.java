package aries.util;

import aries.exception.AriesRuntimeException;
import aries.lang.BOOL;
import aries.lang.LONG_BYTES;
import aries.lang.NUMBER;
import aries.lang.TMAP;
import aries.lang.TYPE;

/**
 * Reads the parameters of an operator command: each key must be there with a value of the right kind.
 */
public class StrictMap {

    private StrictMap() {
    }

    private static TYPE require(TMAP map, String key) {
        TYPE value = map.get(key);
        if (value == null) {
            throw new AriesRuntimeException("Missing parameter: " + key);
        }
        return value;
    }

    /**
     * @return the value of the key (a string array), for TypeConverter.toSTRINGS
     * @throws AriesRuntimeException if the key is missing
     */
    public static TYPE getSTRINGS(TMAP map, String key) {
        return require(map, key);
    }

    private static NUMBER getNumber(TMAP map, String key) {
        TYPE value = require(map, key);
        if (!(value instanceof NUMBER)) {
            throw new AriesRuntimeException("Not a number: " + key);
        }
        return (NUMBER) value;
    }

    public static long getLong(TMAP map, String key) {
        return getNumber(map, key).longValue();
    }

    public static int getInt(TMAP map, String key) {
        return (int) getLong(map, key);
    }

    public static short getShort(TMAP map, String key) {
        return (short) getLong(map, key);
    }

    public static byte getByte(TMAP map, String key) {
        return (byte) getLong(map, key);
    }

    /**
     * @return the BOOL, or whether the number is not 0
     */
    public static boolean getBoolean(TMAP map, String key) {
        TYPE value = require(map, key);
        return value instanceof BOOL ? ((BOOL) value).value : getLong(map, key) != 0;
    }

    /**
     * @throws AriesRuntimeException if the key is missing or its value is not text
     */
    public static String getString(TMAP map, String key) {
        TYPE value = require(map, key);
        if (!value.isString()) {
            throw new AriesRuntimeException("Not a string: " + key);
        }
        return value.getStringValue();
    }

    public static LONG_BYTES getLongBytes(TMAP map, String key) {
        TYPE value = require(map, key);
        if (!(value instanceof LONG_BYTES)) {
            throw new AriesRuntimeException("Not bytes: " + key);
        }
        return (LONG_BYTES) value;
    }
}
