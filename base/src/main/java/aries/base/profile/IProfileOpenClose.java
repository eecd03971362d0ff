/*
 * Paired open and close hooks; close takes no arguments, and both do nothing by default.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileOpenClose {

    default void open(int hash, String fullDescriptor, Parameter parameter) {}

    default void close() {}
}
