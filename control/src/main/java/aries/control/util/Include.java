/*
 * Contract for testing whether an object is included, with equality and hashing restated as part
 * of that contract.
 */
package aries.control.util;

public interface Include {
    public abstract int hashCode();
    public abstract boolean equals(Object o);
    public abstract boolean include(Object o);
}
