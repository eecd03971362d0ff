package aries.runtime.tracer;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;

public class StandaloneServiceContext implements ServiceContext {

    public int type;
    public ActiveObject activeObject;
    public final String descriptor;
    public final Parameter parameter;

    public StandaloneServiceContext(String descriptor, Parameter parameter) {
        this.descriptor = descriptor;
        this.parameter = parameter;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ActiveObject getActiveObject() {
        return activeObject;
    }

    public void setActiveObject(ActiveObject activeObject) {
        this.activeObject = activeObject;
    }

    public HttpServletRequest getRequest() {
        throw new UnsupportedOperationException();
    }

    public HttpServletResponse getResponse() {
        throw new UnsupportedOperationException();
    }

    public String getDescriptor() {
        return descriptor;
    }

    public Parameter getParameter() {
        return parameter;
    }
}
