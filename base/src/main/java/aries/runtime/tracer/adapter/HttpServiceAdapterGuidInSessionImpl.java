/*
 * Copies a GUID stored in the HTTP session onto the tracer's active-object wrapper at the start of
 * a request. start asks the request for its existing session through a reflective
 * getSession(false) call, then reads one session attribute through a reflective
 * getAttribute(String) call. The attribute key comes from the "guid_by_http_session" entry in
 * ConfigRegister, or is "guid" when that entry is null or empty. The two resolved Method objects
 * are kept in static fields shared by every instance. Any reflective or cast failure is logged
 * under "B022" and swallowed, so the wrapper is left unchanged.
 */
package aries.runtime.tracer.adapter;

import aries.base.config.ConfigRegister;
import aries.base.log.Logger;
import aries.runtime.IAdapterHttpService;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;

import java.lang.reflect.Method;

/**
 * HTTP 세션 속성에서 GUID 를 읽어 활성 객체에 설정한다.
 */
public class HttpServiceAdapterGuidInSessionImpl implements IAdapterHttpService
{
    /**
     * Last getSession(boolean) method resolved; it is reused while the incoming request is still
     * an instance of the method's declaring class, otherwise it is looked up again and
     * overwritten.
     */
    private static Method sessionMethodCache;
    private static Method attributeMethodCache;


    @Override
    public void start(Object request, Object response, Object activeObjectWrapper)
    {
        if (request == null)
        {
            return;
        }

        try
        {
            Object session = null;
            Method getSessionMethod = getSessionMethodOrNull(request);

            if (getSessionMethod != null)
            {
                // The argument false means no session is created when none exists, so a request
                // without a session gives null and start returns at the next check.
                session = getSessionMethod.invoke(request, false);
            }
            if (session == null)
            {
                return;
            }
            Method getAttributeMethod = getAttributeMethodOrNull(session);
            if (getAttributeMethod == null)
            {
                return;
            }
            String guidKey = ConfigRegister.find("guid_by_http_session");
            if (guidKey == null || guidKey.isEmpty())
            {
                guidKey = "guid";
            }
            // A session value that is not a String makes this cast throw ClassCastException, which
            // the catch block logs.
            String guid = (String) getAttributeMethod.invoke(session, guidKey);

            // A missing attribute, or a wrapper argument of another type, leaves the wrapper's
            // GUID as it was.
            if (guid != null && (activeObjectWrapper instanceof ActiveObjectWrapper))
            {
                ActiveObjectWrapper activeObject = (ActiveObjectWrapper) activeObjectWrapper;
                activeObject.setGuid(guid);
            }
        }
        catch (Exception e)
        {
            Logger.info("B022", e);
        }
    }


    private static Method getSessionMethodOrNull(Object obj)
    {
        Method method = sessionMethodCache;
        // Example: if the cache holds a method declared by one request class and the next request
        // is of an unrelated class, isInstance is false, so a fresh lookup runs and replaces the
        // cache.
        if (method == null || !method.getDeclaringClass().isInstance(obj))
        {
            try
            {
                // getMethod finds public methods only, inherited ones included; a class without a
                // public getSession(boolean) gives null after a debug log.
                method = obj.getClass().getMethod("getSession", boolean.class);
                sessionMethodCache = method;
            }
            catch (NoSuchMethodException e)
            {
                Logger.debug("B022", "not found getSession method on " + obj.getClass());
                return null;
            }
        }
        return method;
    }


    private static Method getAttributeMethodOrNull(Object obj)
    {
        Method method = attributeMethodCache;
        // Same cache check as for getSession, applied to the session object and its
        // getAttribute(String).
        if (method == null || !method.getDeclaringClass().isInstance(obj))
        {
            try
            {
                method = obj.getClass().getMethod("getAttribute", String.class);
                attributeMethodCache = method;
            }
            catch (NoSuchMethodException e)
            {
                Logger.debug("B022", "not found getAttribute method on " + obj.getClass());
                return null;
            }
        }
        return method;
    }
}
