/*
 * Adds a capture hook to IProfileMeasure's start and end; capture does nothing by default.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileLettuceElder extends IProfileMeasure {

    default void capture(int hash, String fullDescriptor, Parameter parameter) {}
}
