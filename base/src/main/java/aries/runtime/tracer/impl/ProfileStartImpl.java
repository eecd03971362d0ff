/*
 * Copies the current transaction onto an outgoing HTTP client request through HttpProxy, but only
 * when the thread has an active object.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.log.Logger;
import aries.base.profile.IProfileMeasure;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.httpclient.HttpProxy;

/**
 * Sets the transaction header on outgoing http client requests.
 */
public class ProfileStartImpl implements IProfileMeasure {

    private final ActiveObjectMeter activeObjectMeter;
    private final HttpProxy httpProxy;

    public ProfileStartImpl(ActiveObjectMeter activeObjectMeter, HttpProxy httpProxy) {
        this.activeObjectMeter = activeObjectMeter;
        this.httpProxy = httpProxy;
    }

    @Override
    public Object start(int hash, String methodName, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return null;
        }
        try {
            Object bean = parameter.getThis();
            // OkHttp request builders are recognized by the method name prefix, and every other
            // instrumented method is treated as the generic HTTP client kind. Failures are logged
            // at trace level and yield null.
            if (methodName.startsWith("okhttp3.Request$Builder")) {
                return httpProxy.setHeader(bean, activeObject, HTTP_TYPE.OK_HTTP);
            } else {
                return httpProxy.setHeader(bean, activeObject, HTTP_TYPE.HTTP_CLIENT);
            }
        } catch (Exception th) {
            Logger.trace("B022", th);
            return null;
        }
    }

}
