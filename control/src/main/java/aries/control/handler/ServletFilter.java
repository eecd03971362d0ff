package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.JavaAgent;
import aries.base.log.Logger;
import aries.control.util.ServletFilterCache;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

import java.lang.reflect.Method;

public class ServletFilter implements IRequestHandler {
  private static final String TARGET_METHOD = "doFilter";
  private static final String TARGET_CLASS = "javax.servlet.Filter";
  private static final String SERVLET_REQUEST = "javax.servlet.ServletRequest";
  private static final String SERVLET_RESPONSE = "javax.servlet.ServletResponse";

  public short getKey() {
    return 180;
  }

  public byte[] process(CommandRequest req) throws NotAvailableCommandException {
    switch (req.level2Key) {
      case 10:
        return list();
      default:
        throw new NotAvailableCommandException();
    }
  }

  private byte[] list() {
    loadServletFilterList();

    return ServletFilterCache.getInstance().toBytes();
  }

  private void loadServletFilterList() {
    Class<?>[] loadedClasses = JavaAgent.getAllLoadedClasses();
    for (Class<?> loadedClass : loadedClasses) {
      checkInterfaceAndSetToCache(loadedClass, true);
    }
  }

  private boolean checkInterfaceAndSetToCache(Class<?> target, boolean checkSelf) {

    for (Class<?> inter : target.getInterfaces()) {
      if (inter.getName().equals(TARGET_CLASS)) {
        if (checkSelf) {
          if (checkIncludeValidDoFilterMethod(target)
              && !ServletFilterCache.getInstance()
                  .contain(target.getName(), target.getClassLoader())) {
            ServletFilterCache.getInstance().put(target.getName(), target.getClassLoader(), false);
          }
        }
      }
    }

    if (checkAndSetToCache(target)) {
      ServletFilterCache.getInstance().put(target.getName(), target.getClassLoader(), false);
    }

    return false;
  }

  private boolean checkAndSetToCache(Class<?> target) {
    if (target.getSuperclass() == null) {
      return false;
    }

    String superClassName = target.getSuperclass().getName();

    if (superClassName.equals("java.lang.Object")) {
      return false;
    }

    return checkInterfaceAndSetToCache(target.getSuperclass(), false)
        && checkIncludeValidDoFilterMethod(target)
        && !ServletFilterCache.getInstance().contain(target.getName(), target.getClassLoader());
  }

  private boolean checkIncludeValidDoFilterMethod(Class<?> target) {
    try {
      Method[] methods = target.getDeclaredMethods();

      for (Method method : methods) {
        if (method.getName().equals(TARGET_METHOD)) {
          Class<?>[] parameters = method.getParameterTypes();
          boolean includeServletRequest = false;
          boolean includeServletResponse = false;

          for (Class<?> parameter : parameters) {
            if (parameter.getName().equals(SERVLET_REQUEST)) {
              includeServletRequest = true;
            } else if (parameter.getName().equals(SERVLET_RESPONSE)) {
              includeServletResponse = true;
            }
          }

          return includeServletRequest && includeServletResponse;
        }
      }
    } catch (Exception e) {
      Logger.debug("I001", "no such doFilter method from " + target.getName());
    }

    return false;
  }
}
