/*
 * Forwards span start and end calls to an OpenTelemetry SpanTrace implementation. It is loaded
 * once through the OpenTelemetry class loader, which is resolved from the class of the
 * instrumented object, and shared statically. Calls do nothing until a load succeeds.
 */
package aries.runtime.tracer.proxy;

import aries.base.Parameter;
import aries.base.loader.ClassLoaderFactory;
import aries.base.profile.IProfileMeasure;
import aries.base.util.ClassNewInstance;

public class OpenTelemetrySpanProxy implements IProfileMeasure {
    private static final Object LOCK = new Object();
    private static IProfileMeasure trace = null;

    private void init(Object req) {
        synchronized (LOCK) {
            // Checked again under the lock so that only one thread loads it. A failed load leaves
            // it null, and the next start tries again.
            if (OpenTelemetrySpanProxy.trace == null) {
                ClassLoader cl = ClassLoaderFactory.getOpenTelemetry(req.getClass().getClassLoader());
                OpenTelemetrySpanProxy.trace = ClassNewInstance.newInstanceOrNull(cl,
                        IProfileMeasure.class, "aries.runtime.opentelemetry.SpanTrace");
            }
        }
    }

    @Override
    public Object start(int hash, String method, Parameter parameter) {
        if (trace == null) {
            // The loader comes from the instrumented object, unlike the Lettuce proxies, which use
            // the first parameter.
            init(parameter.getThis());
            if (trace == null) {
                return null;
            }
        }
        return trace.start(hash, method, parameter);
    }

    @Override
    public void end(Object context, Throwable thr) {
        if (trace == null) {
            return;
        }
        trace.end(context, thr);
    }
}
