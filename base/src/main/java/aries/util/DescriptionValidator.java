package aries.util;

/**
 * Checks one part of a configured method description (class, method, parameters, return type).
 */
public interface DescriptionValidator {

    boolean validate(String description);
}
