package aries.lang.util;

import aries.lang.BOOL;
import aries.lang.LONG_STRING;
import aries.lang.STRING;
import aries.lang.STRINGA;
import aries.lang.STRINGS;
import aries.lang.TABLE;
import aries.lang.TYPE;
import aries.util.FieldNameVector;

/**
 * Builds the TYPE values of the command answers from Java values.
 */
public class TypeConverter {
    private TypeConverter() {
    }

    public static STRING toSTRING(String value) {
        return new STRING(value);
    }

    public static LONG_STRING toLONG_STRING(String value) {
        return new LONG_STRING(value);
    }

    public static BOOL toBOOL(boolean value) {
        return new BOOL(value);
    }

    public static STRINGS toSTRINGS() {
        return new STRINGS();
    }

    public static STRINGS toSTRINGS(String[] value) {
        return new STRINGS(value);
    }

    /**
     * STRINGS as it is; another string array element by element; null as no string; any other value as its
     * one string.
     */
    public static STRINGS toSTRINGS(TYPE value) {
        if (value instanceof STRINGS)
            return (STRINGS) value;
        if (value == null)
            return new STRINGS();
        if (value instanceof STRINGA) {
            STRINGA strings = (STRINGA) value;
            String[] array = new String[strings.length()];
            for (int i = 0; i < array.length; i++)
                array[i] = strings.get(i);
            return new STRINGS(array);
        }
        return new STRINGS(new String[] { value.getStringValue() });
    }

    /** An empty table with the given column names. */
    public static TABLE toTABLE(FieldNameVector names) {
        return new TABLE(names);
    }
}
