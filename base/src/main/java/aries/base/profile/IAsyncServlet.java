/*
 * Servlet dispatch and startAsync hooks, both no-ops unless an implementation overrides them.
 */
package aries.base.profile;

public interface IAsyncServlet {

    default void dispatch(int hash, String originFullDescriptor, Object servletContext, String path) {}

    default void startAsync(Object asyncontext) {}
}
