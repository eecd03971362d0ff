/*
 * Web client hooks: before returns nothing, start returns a token and end takes a stat, naming
 * defaults to an empty string, and getStatusCode defaults to -1, outside the HTTP status range.
 */
package aries.base.profile;

import aries.base.Parameter;

public interface ISpringWebClient {

    default void before(int hash, String fullDescriptor, Parameter parameter) {}

    default Object start(int hash, String fullDescriptor, Parameter parameter) {
        return null;
    }

    default void end(Object stat, Throwable throwable) {}

    default String naming(Parameter parameter) {
        return "";
    }

    default int getStatusCode(Parameter parameter) {
        return -1;
    }
}
