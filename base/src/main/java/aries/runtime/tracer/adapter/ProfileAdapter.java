/*
 * Holds the adapter instances the tracer uses, one static slot per adapter interface, and lets
 * configuration replace them by class name. setAdapter compares the given interface name against
 * each adapter interface in turn and, when the requested class differs from the one installed,
 * creates it through newInstance. An empty name or a failed load puts the matching default
 * instance in the slot instead. The getters return whatever is installed now. The call helpers run
 * adapter code and turn any Throwable into a logged fallback result, so the error does not reach
 * the caller.
 */
package aries.runtime.tracer.adapter;

import aries.base.ModuleManager;
import aries.base.log.Logger;
import aries.base.profile.IAdapterCustomMethod;
import aries.runtime.IAdapterExternalCall;
import aries.runtime.IAdapterGuid;
import aries.runtime.IAdapterHttpService;
import aries.runtime.IAdapterMethod;
import aries.runtime.IAdapterService;
import aries.runtime.IAdapterServiceName;
import aries.runtime.IAdapterUser;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * 프로파일 어답터 담당 클래스이다.
 */
public class ProfileAdapter
{
    /**
     * This empty anonymous class compiles only because IAdapterHttpService declares no abstract
     * methods, so its behaviour comes from the interface itself; the same holds for the
     * IAdapterService slot below.
     */
    private static IAdapterHttpService httpService = new IAdapterHttpService()
    {
    };
    private static IAdapterService nonHttpService = new IAdapterService()
    {
    };
    private static IAdapterServiceName serviceName = new DefaultServiceName();
    private static IAdapterMethod method = new DefaultMethod();
    private static IAdapterExternalCall externalCall = new DefaultExternalCall();
    private static IAdapterGuid guid = new DefaultGuid();
    private static IAdapterUser user = new DefaultUser();
    private static IAdapterCustomMethod customMethod = new DefaultCustomMethod();

    /**
     * Final fallback instances handed to newInstance when a configured class name is empty or
     * cannot be loaded; they are never replaced.
     */
    private final static IAdapterHttpService defaultHttpService = new IAdapterHttpService()
    {
    };

    private final static IAdapterService defaultNonHttpService = new IAdapterService()
    {
    };

    private final static IAdapterServiceName defaultServiceName = new DefaultServiceName();
    private final static IAdapterMethod defaultMethod = new DefaultMethod();
    private final static IAdapterExternalCall defaultExternalCall = new DefaultExternalCall();
    private final static IAdapterGuid defaultGuid = new DefaultGuid();
    private final static IAdapterUser defaultUser = new DefaultUser();
    private final static IAdapterCustomMethod defaultCustomMethod = new DefaultCustomMethod();


    private ProfileAdapter()
    {
    }


    /**
     * Example: setAdapter("aries.runtime.IAdapterServiceName",
     * "aries.runtime.tracer.adapter.ServiceNameAdapterOriginalUrlImpl") fails the first two type
     * checks, matches the third and replaces serviceName unless it is already exactly that class.
     * At most one branch runs. A type naming none of the eight interfaces changes nothing, and a
     * null or empty class name resets that slot to its default.
     */
    public static void setAdapter(String type, String instanceClass)
    {
        if (sameAdaptor(IAdapterHttpService.class, type, httpService.getClass(), instanceClass))
        {
            httpService = (IAdapterHttpService) newInstance(instanceClass, defaultHttpService);
        }
        else
            if (sameAdaptor(IAdapterService.class, type, nonHttpService.getClass(), instanceClass))
            {
                nonHttpService = (IAdapterService) newInstance(instanceClass, defaultNonHttpService);
            }
            else
                if (sameAdaptor(IAdapterServiceName.class, type, serviceName.getClass(), instanceClass))
                {
                    serviceName = (IAdapterServiceName) newInstance(instanceClass, defaultServiceName);
                }
                else
                    if (sameAdaptor(IAdapterMethod.class, type, method.getClass(), instanceClass))
                    {
                        method = (IAdapterMethod) newInstance(instanceClass, defaultMethod);
                    }
                    else
                        if (sameAdaptor(IAdapterExternalCall.class, type, externalCall.getClass(), instanceClass))
                        {
                            externalCall = (IAdapterExternalCall) newInstance(instanceClass, defaultExternalCall);
                        }
                        else
                            if (sameAdaptor(IAdapterGuid.class, type, guid.getClass(), instanceClass))
                            {
                                guid = (IAdapterGuid) newInstance(instanceClass, defaultGuid);
                            }
                            else
                                if (sameAdaptor(IAdapterUser.class, type, user.getClass(), instanceClass))
                                {
                                    user = (IAdapterUser) newInstance(instanceClass, defaultUser);
                                }
                                else
                                    if (sameAdaptor(IAdapterCustomMethod.class, type, customMethod.getClass(),
                                                    instanceClass))
                                    {
                                        customMethod = (IAdapterCustomMethod) newInstance(instanceClass,
                                                                                          defaultCustomMethod);
                                    }
    }


    private static boolean sameAdaptor(Class<?> adaptor, String type, Class<?> instance, String instanceClass)
    {
        // True when type names this adapter interface and the requested class is not the one
        // already installed, which avoids re-creating an adapter that is in place.
        return isSameType(adaptor, type) && !isSameInstance(instance, instanceClass);
    }


    private static boolean isSameType(Class<?> clazz, String type)
    {
        return clazz != null && clazz.getName().equals(type);
    }


    private static boolean isSameInstance(Class<?> clazz, String instanceClass)
    {
        // Compares fully qualified names only; a null instanceClass never equals, so it counts as
        // a change.
        return clazz.getName().equals(instanceClass);
    }


    private static Object newInstance(String instanceClass, Object defaultObject)
    {
        if (instanceClass == null || instanceClass.isEmpty())
        {
            return defaultObject;
        }
        try
        {
            Object object;
            // Names outside this package are resolved and initialized through ModuleManager's
            // class loader; names inside it use the loader that loaded ProfileAdapter.
            if (!instanceClass.startsWith("aries.runtime.tracer.adapter."))
            {
                // Class.newInstance needs an accessible no-argument constructor; if it fails, the
                // catch block below handles it.
                object = Class.forName(instanceClass, true, ModuleManager.getClassLoader()).newInstance();
            }
            else
            {
                object = Class.forName(instanceClass).newInstance();
            }


            Logger.info("I001", "load to adapter class : " + instanceClass);

            return object;
        }
        catch (Exception exception)
        {
            // A missing class, a missing constructor or a constructor failure is logged at debug
            // level, and the default instance is returned.
            Logger.debug("I001", exception);

            return defaultObject;
        }
    }


    public static IAdapterHttpService getHttp()
    {
        return httpService;
    }


    public static IAdapterService getService()
    {
        return nonHttpService;
    }


    public static IAdapterServiceName getServiceName()
    {
        return serviceName;
    }


    public static IAdapterMethod getMethod()
    {
        return method;
    }


    public static IAdapterExternalCall getExternalCall()
    {
        return externalCall;
    }


    public static IAdapterGuid getGuid()
    {
        return guid;
    }


    public static IAdapterUser getUser()
    {
        return user;
    }


    public static IAdapterCustomMethod getCustomMethod()
    {
        return customMethod;
    }


    /**
     * Catches Throwable, Errors included, logs it under "B009" and returns the caller's def value
     * instead.
     */
    public static <T, R> R call(Function<T, R> function, T stat, R def)
    {
        try
        {
            return function.apply(stat);
        }
        catch (Throwable adapterThrowable)
        {
            Logger.info("B009", adapterThrowable, 10);
            return def;
        }
    }


    /**
     * Two-argument form with no caller-supplied fallback: any Throwable is logged and null is
     * returned, so callers must treat null as failure.
     */
    public static <T, U, R> R call(BiFunction<T, U, R> function, T t, U stat)
    {
        try
        {
            return function.apply(t, stat);
        }
        catch (Throwable adapterThrowable)
        {
            Logger.info("B009", adapterThrowable, 10);
            return null;
        }
    }
}
