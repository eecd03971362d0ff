/*
 * Passes each public static final field in an array to a callback and skips all others. A null
 * array does nothing. An exception from the callback is logged as a warning, and the remaining
 * fields are still processed.
 */
package aries.util;

import aries.logger.CommonLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class FieldName {

    private FieldName() {
    }

    public static void put(Field[] fields, FieldNameInput input) {
        if (fields == null) {
            return;
        }
        Arrays.stream(fields).forEach((field) -> {
            int accessFlags = field.getModifiers();

            // A field must carry all three modifiers; missing any one returns early for that field
            // only.
            if ((accessFlags & Modifier.PUBLIC) == 0) {
                return;
            }
            if ((accessFlags & Modifier.STATIC) == 0) {
                return;
            }
            if ((accessFlags & Modifier.FINAL) == 0) {
                return;
            }
            try {
                input.put(field);
            } catch (Exception e) {
                CommonLogger.warn(e);
            }
        });
    }
}
