/*
 * Forwards Lettuce calls to a LettuceElderTrace implementation. It is loaded once through the
 * Lettuce class loader, which is resolved from the class of the first parameter, and shared
 * statically. start and capture try the load again while it is missing, and end does nothing until
 * it succeeds.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.loader.ClassLoaderFactory;
import aries.base.profile.IProfileLettuceElder;
import aries.base.util.ClassNewInstance;

public class LettuceElderProxy implements IProfileLettuceElder {
    private static final Object LOCK = new Object();
    private static IProfileLettuceElder trace = null;

    private void init(Object req) {
        synchronized (LOCK) {
            // Checked again under the lock so that only one thread loads it. A failed load leaves
            // it null.
            if (LettuceElderProxy.trace == null) {
                ClassLoader cl = ClassLoaderFactory.getLettuce(req.getClass().getClassLoader());
                LettuceElderProxy.trace = ClassNewInstance.newInstanceOrNull(cl,
                        IProfileLettuceElder.class, "aries.runtime.lettuce.LettuceElderTrace");
            }
        }
    }

    @Override
    public Object start(int hash, String method, Parameter parameter) {
        if (trace == null) {
            init(parameter.get(0));
            if (trace == null) {
                // start returns null when no implementation could be loaded.
                return null;
            }
        }
        return trace.start(hash, method, parameter);
    }

    @Override
    public void end(Object parameter, Throwable thr) {
        if (trace == null) {
            return;
        }
        // The parameter is passed on unchanged, and is presumably the object that start returned.
        trace.end(parameter, thr);

    }

    @Override
    public void capture(int hash, String method, Parameter parameter) {
        if (trace == null) {
            init(parameter.get(0));
            if (trace == null) {
                return;
            }
        }
        trace.capture(hash, method, parameter);
    }
}
