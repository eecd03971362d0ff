/*
 * Naming hooks keyed by method hash and descriptor, optionally with parameters or a return value,
 * plus appendNaming variants that take only a descriptor; all do nothing by default.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IServiceNaming {

    default void naming(int hash, String fullDescriptor) {}

    default void naming(int hash, String fullDescriptor, Parameter parameter) {}

    default void naming(int hash, String fullDescriptor, Object rtn) {}

    default void namingUseInner(int hash, String fullDescriptor, Parameter parameter) {}

    default void appendNaming(String fullDescriptor) {}

    default void appendNaming(String fullDescriptor, Parameter parameter) {}

    default void appendNaming(String fullDescriptor, Object rtn) {}
}
