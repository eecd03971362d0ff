package aries.util;

import java.lang.reflect.Field;

/**
 * Takes the public static final fields of a constant class, one at a time ({@link FieldName#put}).
 */
public interface FieldNameInput {

    void put(Field field) throws IllegalAccessException;
}
