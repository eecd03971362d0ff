/*
 * Service profiling hooks. Two start overloads return a token, and two end overloads take a stat.
 * Further hooks read a stat or record guid, user and client IP from parameters or return values.
 * Every default is a no-op or returns null, false or zero.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface IProfileService {

    default Object start(int hash, String fullDescriptor, Object request, Object response) {
        return null;
    }

    default void end(Object stat, Throwable throwable) {}

    default Object start(int originHash, String originFullDescriptor, int hash, String fullDescriptor,
            Parameter parameter) {
        return null;
    }

    default void end(Object returnValue, Object stat, Throwable thr) {}

    /**
     * The default answers false whatever stat holds.
     */
    default boolean reject(Object stat) {
        return false;
    }

    /**
     * These three defaults return false, 0 and null without looking at stat.
     */
    default boolean returnBoolean(Object stat) {
        return false;
    }

    default int returnInt(Object stat) {
        return 0;
    }

    default Object returnObject(Object stat) {
        return null;
    }

    default void setGuidByParameter(int hash, String fullDescriptor, Parameter parameter) {}

    default void setGuidByReturn(int hash, String fullDescriptor, Object response) {}

    default void setUserByParameter(int hash, String fullDescriptor, Parameter parameter) {}

    default void setUserByReturn(int hash, String fullDescriptor, Object value) {}

    default void setClientIpByParameter(int hash, String fullDescriptor, Parameter parameter) {}

    default void setClientIpByReturn(int hash, String fullDescriptor, Object value) {}

    default void sendGuidByHttp(int hash, String fullDescriptor, Parameter parameter) {}

    /**
     * Open and close both take an id and an index.
     */
    default void leakCheckerOpen(String id, int index) {}

    default void leakCheckerClose(String id, int index) {}
}
