package aries.runtime.tracer;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;

public class HttpServiceContext implements ServiceContext {

    public int type;
    public ActiveObject activeObject;
    public final HttpServletRequest request;
    public final HttpServletResponse response;

    public HttpServiceContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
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
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public String getDescriptor() {
        throw new UnsupportedOperationException();
    }

    public Parameter getParameter() {
        throw new UnsupportedOperationException();
    }
}
