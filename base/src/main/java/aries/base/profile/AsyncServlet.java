/*
 * Static facade that hands servlet dispatch and startAsync events to a swappable IAsyncServlet,
 * and does nothing while StrictAssociateBaseConfigValue.enable() is false.
 */
package aries.base.profile;

import aries.base.StrictAssociateBaseConfigValue;

public class AsyncServlet {

    private static IAsyncServlet profile = new IAsyncServlet() {};

    private AsyncServlet() {}

    public static void set(IAsyncServlet impl) {
        // Passing null installs a new no-op implementation, so profile is never null.
        profile = impl == null ? new IAsyncServlet() {} : impl;
    }

    public static void dispatch(int hash, String originFullDescriptor, Object servletContext, String path) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.dispatch(hash, originFullDescriptor, servletContext, path);
        }
    }

    public static void startAsync(Object asyncontext) {
        if (StrictAssociateBaseConfigValue.enable()) {
            profile.startAsync(asyncontext);
        }
    }
}
