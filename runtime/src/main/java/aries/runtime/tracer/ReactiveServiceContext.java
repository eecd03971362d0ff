/*
 * ServiceContext for reactive services, built either from an InternalContext or from a raw request
 * and response pair. Only the type and active object have working accessors; the servlet getters
 * throw UnsupportedOperationException.
 */
package aries.runtime.tracer;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.context.InternalContext;

public class ReactiveServiceContext implements ServiceContext {
  
  public int type;
  public ActiveObject activeObject;
  public Object request;
  public Object response;
  public InternalContext context;
  
  /**
   * Runs the three-argument constructor first and then keeps the context; a null context throws
   * NullPointerException before anything is stored.
   */
  public ReactiveServiceContext(int type, InternalContext context) {
    this(type, context.req, context.res);
    this.context = context;
  }
  
  /**
   * The context field stays null on this path, so code that reads it must allow for that.
   */
  public ReactiveServiceContext(int type, Object request, Object response) {
    this.type = type;
    this.request = request;
    this.response = response;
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
    throw new UnsupportedOperationException();
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  public void setActiveObject(ActiveObject activeObject) {
    this.activeObject = activeObject;
  }
}
