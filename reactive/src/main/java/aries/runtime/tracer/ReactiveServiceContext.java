/*
 * Carries a service call's type code, request, response and bound active object for the tracer,
 * implementing ServiceContext. Request and response are held as plain Objects; the typed servlet
 * accessors and the descriptor and parameter lookups throw UnsupportedOperationException, so those
 * values are reachable only through the public fields.
 */
package aries.runtime.tracer;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.context.InternalContext;

public class ReactiveServiceContext implements ServiceContext {

  public int type;

  /**
   * Null until setActiveObject runs, because neither constructor assigns it.
   */
  public ActiveObject activeObject;

  public Object request;

  public Object response;

  /**
   * Copies req and res once, so later reassignment of the context's fields is not seen here.
   */
  public ReactiveServiceContext(int type, InternalContext context) {
    this.type = type;
    this.request = context.req;
    this.response = context.res;
  }

  public ReactiveServiceContext(int type, Object request, Object response) {
    this.type = type;
    this.request = request;
    this.response = response;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public ActiveObject getActiveObject() {
    return activeObject;
  }

  @Override
  public HttpServletRequest getRequest() {
    throw new UnsupportedOperationException();
  }

  @Override
  public HttpServletResponse getResponse() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDescriptor() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Parameter getParameter() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setType(int type) {
    this.type = type;
  }

  @Override
  public void setActiveObject(ActiveObject activeObject) {
    this.activeObject = activeObject;
  }
}
