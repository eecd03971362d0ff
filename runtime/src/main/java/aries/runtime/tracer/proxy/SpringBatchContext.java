/*
 * Holds the service context of a Spring Batch job: its type, active object, job Parameter and
 * InternalContext. SpringBatchJobProxy fills in the type (5) and the active object after
 * construction. Request, response and descriptor are not supported and throw
 * UnsupportedOperationException.
 */
package aries.runtime.tracer.proxy;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.context.InternalContext;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ServiceContext;

public class SpringBatchContext implements ServiceContext  {
    public int type;
    public ActiveObject activeObject;
    public Parameter parameter;
    public InternalContext internalContext;

    /**
     * This constructor leaves parameter null, so getParameter returns null.
     */
    public SpringBatchContext(InternalContext internalContext) {
        this.internalContext = internalContext;
    }

    public SpringBatchContext(Parameter parameter, InternalContext internalContext) {
        this.parameter = parameter;
        this.internalContext = internalContext;
    }

    public int getType() {
        return type;
    }

    public ActiveObject getActiveObject() {
        return activeObject;
    }

    public HttpServletRequest getRequest() {
        throw new UnsupportedOperationException();
    }

    public HttpServletResponse getResponse() {
        throw new UnsupportedOperationException();
    }

    public String getDescriptor() {
        throw new UnsupportedOperationException();
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setActiveObject(ActiveObject activeObject) {
        this.activeObject = activeObject;
    }
}
