/*
 * Records asynchronous servlet activity for tracing. dispatch adds an async-call profile entry to
 * the current active object, but only when it gets a servlet AsyncContext and both an active
 * object and an internal context exist. startAsync, only when an internal context exists, stores
 * the AsyncContext on its request and attaches a listener that logs lifecycle events. Arguments
 * typed Object are checked with instanceof, so anything else is ignored without error.
 */
package aries.runtime.servlet;

import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.log.Logger;
import aries.base.profile.IAsyncServlet;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

public class AsyncServletTrace implements IAsyncServlet {

    /**
     * Looked up once per instance and shared by every dispatch call.
     */
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    @Override
    public void dispatch(final int hash, final String originFullDescriptor, final Object asyncContext, final String path) {
        if (asyncContext instanceof AsyncContext) {
            final AsyncContext context = (AsyncContext) asyncContext;

            final Object asyncCallerId = context.getRequest().getAttribute("_ARIES_ASYNC_CALLER_ID_");

            if (asyncCallerId != null) {
                context.getRequest().setAttribute("_ARIES_ASYNC_CALLER_ID_", asyncCallerId);
            }

            final ActiveObject activeObject = activeObjectMeter.getOrNull();

            final InternalContext internalContext = InternalContextRegistry.getContext();
            // Without either piece there is nothing to attach the entry to or no callee to name,
            // so nothing is recorded.
            if (internalContext != null && activeObject != null) {
                long startTime = ProfileUtil.calcStartTimeToLong(activeObject.startTime);
                long startCpu = ProfileUtil.calcReactiveCpuTime(activeObject.startCpu);

                activeObject.addProfile(new PiAsyncCall(startTime,
                        startCpu,
                        internalContext.callee,
                        profileMessage(activeObject, internalContext)));
            }
        }
    }

    private String profileMessage(ActiveObject marker, InternalContext internalContext) {
        // For serviceName "orders" and callee "X", this gives "[ASYNC_SERVLET] orders (X)" when
        // _dev_log is true, or "[ASYNC_SERVLET] orders" otherwise.
        return "[ASYNC_SERVLET] " + marker.serviceName + (ConfigCache.getBoolean("_dev_log") ? " (" + internalContext.callee + ")" : "");
    }

    @Override
    public void startAsync(Object asyncContext) {
        InternalContext internalContext = InternalContextRegistry.getContext();
        // With no internal context, neither the request attribute nor the listener is added.
        if (internalContext == null) {
            return;
        }

        if (asyncContext instanceof AsyncContext) {
            final AsyncContext context = (AsyncContext) asyncContext;
            // Puts the AsyncContext on its own request so code holding only the request can reach
            // it.
            context.getRequest().setAttribute("_aries_request_trace_context", context);

            // Each callback only logs; onError also logs the event's throwable.
            context.addListener(new AsyncListener() {
                @Override
                public void onComplete(AsyncEvent asyncEvent) throws IOException {
                    Logger.info("AST.onComplete", "");
                }

                @Override
                public void onTimeout(AsyncEvent asyncEvent) throws IOException {
                    Logger.info("AST.onTimeout", "");
                }

                @Override
                public void onError(AsyncEvent asyncEvent) throws IOException {
                    Logger.info("AST.onError", "");
                    Logger.info("AST.onError", asyncEvent.getThrowable());

                }

                @Override
                public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
                    Logger.info("AST.onStartAsync", "");
                }

            });
        }
    }
}
