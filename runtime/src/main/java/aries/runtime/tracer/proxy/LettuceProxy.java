/*
 * Forwards Lettuce start and end calls to a LettuceTrace implementation. It is loaded lazily
 * through the Lettuce class loader, which is resolved from the class of the first parameter, and
 * shared statically. Calls do nothing until a load succeeds.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.loader.ClassLoaderFactory;
import aries.base.profile.IProfileMeasure;
import aries.base.util.ClassNewInstance;

public class LettuceProxy implements IProfileMeasure {
    private static final Object LOCK = new Object();
    private static IProfileMeasure lettuceTrace = null;

    private void init(Object req) {
        synchronized (LOCK) {
            // Checked again under the lock so that only one thread loads it. A failed load leaves
            // it null, and the next start tries again.
            if (LettuceProxy.lettuceTrace == null) {
                ClassLoader cl = ClassLoaderFactory.getLettuce(req.getClass().getClassLoader());
                LettuceProxy.lettuceTrace = ClassNewInstance.newInstanceOrNull(cl,
                        IProfileMeasure.class, "aries.runtime.lettuce.LettuceTrace");
            }
        }
    }

    @Override
    public Object start(int hash, String method, Parameter parameter) {
        if (lettuceTrace == null) {
            init(parameter.get(0));
        }
        // The field is read once into a local, and that single value serves both the null check
        // and the call.
        IProfileMeasure trace = lettuceTrace;
        if (trace == null) {
            return null;
        }
        return trace.start(hash, method, parameter);
    }

    @Override
    public void end(Object parameter, Throwable thr) {
        if (lettuceTrace == null) {
            return;
        }
        lettuceTrace.end(parameter, thr);

    }
}
