/*
 * Hooks for response sendError and setStatus codes; both do nothing by default.
 */
package aries.base.profile;

public interface IProfileHttpServletResponse {

    default void sendError(int errorCode) {}

    default void setStatus(int statusCode) {}
}
