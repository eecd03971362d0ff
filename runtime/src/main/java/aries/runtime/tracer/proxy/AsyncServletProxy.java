/*
 * Forwards async servlet events to an AsyncServletTrace implementation. The implementation is
 * loaded lazily through ClassLoaderFactory, using the request's class loader, and shared by every
 * instance through a static field.
 */
package aries.runtime.tracer.proxy;

import aries.base.loader.ClassLoaderFactory;
import aries.base.profile.IAsyncServlet;
import aries.base.util.ClassNewInstance;

public class AsyncServletProxy implements IAsyncServlet {
    private static final Object LOCK = new Object();
    private static IAsyncServlet asyncServlet = null;

    private void init(Object req) {
        synchronized (LOCK) {
            // Checked again under the lock so that only one thread loads it. A failed load leaves
            // it null, so the next call tries again.
            if (AsyncServletProxy.asyncServlet == null) {
                ClassLoader cl = ClassLoaderFactory.getAsyncServlet(req.getClass().getClassLoader());
                AsyncServletProxy.asyncServlet = ClassNewInstance.newInstanceOrNull(cl,
                        IAsyncServlet.class, "aries.runtime.servlet.AsyncServletTrace");
            }
        }
    }

    @Override
    public void dispatch(int hash, String method, Object req, String path) {
        if (asyncServlet == null) {
            init(req);
        }
        // Calls do nothing while no implementation could be loaded.
        if (asyncServlet != null) {
            asyncServlet.dispatch(hash, method, req, path);
        }
    }

    @Override
    public void startAsync(Object req) {
        if (asyncServlet == null) {
            init(req);
        }
        if (asyncServlet != null) {
            asyncServlet.startAsync(req);
        }
    }
}
