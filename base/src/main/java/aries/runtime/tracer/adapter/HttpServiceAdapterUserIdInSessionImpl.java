/*
 * Copies a user id stored in the HTTP session onto the tracer's active-object wrapper. start
 * obtains the existing session with a reflective getSession(false) and reads one attribute with a
 * reflective getAttribute(String). The key is the "userid_by_http_session" value from ConfigCache,
 * or "userid" when that value is null or empty. Resolved Method objects live in static fields that
 * every instance shares and overwrites. Exceptions are logged under "B022" and never leave start.
 */
package aries.runtime.tracer.adapter;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.IAdapterHttpService;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;

import java.lang.reflect.Method;

public class HttpServiceAdapterUserIdInSessionImpl implements IAdapterHttpService
{
    /**
     * Cached getSession(boolean); valid only while each new request is an instance of the class
     * that declares it.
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
                // false asks for the current session only; no session means a null result and an
                // early return.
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

            // Read from ConfigCache on every call, so a changed key takes effect on the next
            // request.
            String userIdKey = ConfigCache.getValue("userid_by_http_session");
            if (userIdKey == null || userIdKey.isEmpty())
            {
                userIdKey = "userid";
            }
            // The cast throws for a non-String attribute; the catch block turns that into a log
            // entry.
            String userId = (String) getAttributeMethod.invoke(session, userIdKey);

            // setUserId runs only for a non-null String value and a real ActiveObjectWrapper
            // argument.
            if (userId != null && (activeObjectWrapper instanceof ActiveObjectWrapper))
            {
                ActiveObjectWrapper activeObject = (ActiveObjectWrapper) activeObjectWrapper;
                activeObject.setUserId(userId);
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
        // Example: a cached method from request class A is kept for another A request but replaced
        // when a request of an unrelated class B arrives.
        if (method == null || !method.getDeclaringClass().isInstance(obj))
        {
            try
            {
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
        // Applies the same declaring-class check to the session's getAttribute(String).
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
