/*
 * Profiles service entry points on the current thread: start builds a ServiceContext, reject may
 * cut the call short, and end closes it through the transaction resolver, with the context from
 * start coming back as the stat argument. The context's type code picks the path: 0 for standalone
 * starts, 1 for outermost HTTP requests with a begun transaction, 2 for front-measure requests, 3
 * for requests that hit the recursive-call limit, and 4 ended as reactive. Whether the active
 * object meter is dead tells start if the call is the outermost one on the thread. The other
 * methods fill in guid, login, client ip and leak counts on the thread's live active object, or
 * copy the guid onto outgoing connections.
 */
package aries.runtime.tracer.impl;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.ModuleManager;
import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileService;
import aries.base.util.ClassUtility;
import aries.control.bci.pointcut.ThreadPointCut;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.RuntimeModuleExecutors;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ConstraintOptions;
import aries.runtime.tracer.HttpServiceContext;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.StandaloneServiceContext;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.repetitive.RepetitiveCallServiceRejector;
import aries.runtime.tracer.service.FrontEndProcessor;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.transaction.TransactionResolver;
import aries.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProfileServiceImpl implements IProfileService {

    /**
     * Set by the first call of lazyProfile whatever the config says; once it is true, lazyProfile
     * returns before scheduling anything.
     */
    private final AtomicBoolean lazyProfileState = new AtomicBoolean(false);
    private final ActiveObjectMeter activeObjectMeter;
    private final TransactionResolver transactionResolver;
    private final ClientIpSetting clientIpSetting;
    private final FrontEndProcessor frontEndProcessor;

    public ProfileServiceImpl(ActiveObjectMeter activeObjectMeter, TransactionResolver transactionResolver, ClientIpSetting clientIpSetting, FrontEndProcessor frontEndProcessor) {
        this.activeObjectMeter = activeObjectMeter;
        this.transactionResolver = transactionResolver;
        this.clientIpSetting = clientIpSetting;
        this.frontEndProcessor = frontEndProcessor;
    }

    /**
     * Returns null for non-servlet arguments and for nested requests still under the recursion
     * limit, so neither is profiled; otherwise returns the ServiceContext that reject and end
     * later receive as stat.
     */
    @Override
    public Object start(int hash, String methodName, Object request, Object response) {
        try {
            ServiceContext serviceContext = createServiceContextOrNull(request, response);
            if (serviceContext == null) {
                //not a servlet request
                return null;
            }

            //no http service is thread stack start pointer, start
            if (activeObjectMeter.isDead()) {
                // A dead meter means no active transaction on this thread, so this request is the
                // outermost one; lazy profiling is triggered before the service type is chosen.
                lazyProfile();

                //use front measure
                checkServiceType(hash, methodName, serviceContext);
                return serviceContext;
            }
            //previous activeObject is thread stack start pointer, alive.
            if (!checkRecursiveCall(serviceContext.getResponse())) {
                // Either getOrNull found no active object or the count is still below the limit;
                // returning null makes end and reject ignore this nested request.
                return null;
            }
            //recursive call limit exceeded
            serviceContext.setType(3);
            // A type 3 context carries no active object, so end skips it and reject always rejects
            // it.
            return serviceContext;
        } catch (Throwable throwable) {
            // Any failure closes the thread's active object so a half-started transaction is not
            // left bound to the thread.
            whenOccurExceptionEnsureActiveObjectClose(throwable);
        }
        return null;
    }

    /**
     * With lazy_profile off the flag is still set, so turning the option on later has no effect
     * for this instance; with it on, only the first call reaches tryToLazyProfile. Errors are
     * logged and not thrown, so start continues.
     */
    private void lazyProfile() {
        try {
            //run first time
            if (!ConfigCache.getBoolean("lazy_profile") || lazyProfileState.get()) {
                lazyProfileState.set(true);
                return;
            }
            lazyProfileState.set(true);
            tryToLazyProfile();
        } catch (Exception th) {
            Logger.info("I001", th);
        }
    }

    /**
     * The config is checked here and again inside the task; the task sets lazy_profile_initialized
     * before redefining the two control-module patterns, so a task running after another has
     * finished returns early. The delay is lazy_profile_time milliseconds.
     */
    private void tryToLazyProfile() {
        if (ConfigCache.getBoolean("lazy_profile") && !ConfigCache.getBoolean("lazy_profile_initialized")) {
            RuntimeModuleExecutors.LAZY_PROFILER_PROCESSOR.schedule(() -> {
                if (ConfigCache.getBoolean("lazy_profile_initialized")) {
                    return;
                }
                ConfigCache.put("lazy_profile_initialized", true);
                ModuleManager.redefine(ModuleManager.getControlModule(), 36, "profile_custom_pattern");
                ModuleManager.redefine(ModuleManager.getControlModule(), 11, "profile_method_pattern");
                Logger.info("I001", "lazy initialize method profile...");
            }, ConfigCache.getInt("lazy_profile_time"), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Both arguments must be the servlet types; a servlet request paired with a null or other
     * response yields null and the call is not profiled.
     */
    private ServiceContext createServiceContextOrNull(Object request, Object response) {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            return new HttpServiceContext((HttpServletRequest) request, (HttpServletResponse) response);
        }
        return null;
    }

    /**
     * Front hosting and front-measure requests become type 2 with no transaction, and
     * front-measure ones also have their marshal data sent from the request. Everything else
     * becomes type 1 and keeps the active object from transactionResolver.begin, which end closes
     * with HTTP_END.
     */
    private void checkServiceType(int hash, String methodName, ServiceContext serviceContext) {
        if (frontEndProcessor.enableJenniferFrontHostingUtil(serviceContext)) {
            serviceContext.setType(2);
            return;
        }
        if (frontEndProcessor.isFrontMeasureRequest(serviceContext)) {
            frontEndProcessor.sendFrontMeasureMarshallData(serviceContext.getRequest());
            serviceContext.setType(2);
            return;
        }
        serviceContext.setType(1);
        serviceContext.setActiveObject(transactionResolver.begin(new TransactionContext(hash, methodName,
                serviceContext.getRequest(),
                serviceContext.getResponse(),
                TransactionResolver.By.HTTP_START)));
    }

    /**
     * Each nested request on a thread with a live active object bumps that object's
     * recursiveCallCount; if the meter was not dead but getOrNull still gives null, the request is
     * treated as under the limit.
     */
    private boolean checkRecursiveCall(HttpServletResponse httpServletResponse) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject != null) {
            activeObject.recursiveCallCount++;
            return raiseRecursiveCallError(httpServletResponse, activeObject);
        }
        return false;
    }

    private boolean raiseRecursiveCallError(HttpServletResponse httpServletResponse, ActiveObject activeObject) {
        try {
            // A max of 0 turns the check off. Example: with a max of 3 and a count starting at 0,
            // the third nested request raises the count to 3, and 3 <= 3 triggers the rejection;
            // the first two pass.
            if (StrictAssociateConfigValue.getRecursiveCallMaxCount() != 0 && StrictAssociateConfigValue.getRecursiveCallMaxCount() <= activeObject.recursiveCallCount) {
                activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.END_RECURSIVE;
                // The message is written before the error is raised; a null or committed response
                // gets nothing.
                rejectRecursiveCalled(httpServletResponse);
                StackTraceElement[] stackTraceElements = null;

                // Stack capture is optional; a stack longer than the configured size is cut with
                // ThreadStack.removeStack before being logged at debug level.
                if (StrictAssociateConfigValue.enableRecursiveCallStackTrace()) {
                    Logger.info("B002", "Recursive Call Stack Trace");
                    stackTraceElements = ThreadStack.getStack(1);
                    if (stackTraceElements.length > StrictAssociateConfigValue.getRecursiveCallStackTraceSize()) {
                        stackTraceElements = ThreadStack.removeStack(stackTraceElements, 0, StrictAssociateConfigValue.getRecursiveCallStackTraceSize());
                    }
                    Logger.debug("I001", stackTraceElements);
                }
                // The error carries the captured trace text, or null when capture is off.
                ActiveObjectErrorRaiser.raise(activeObject, (short) 1018, stackTraceElements == null ? null : ThreadStack.toString(stackTraceElements), true);
                return true;
            }
        } catch (Throwable th) {
            // Failures are logged and false is returned, so start treats the request as an
            // ordinary nested call even if the status code was already set to END_RECURSIVE.
            Logger.info("I001", th);
        }

        return false;
    }

    /**
     * An IOException from getWriter reaches raiseRecursiveCallError, which logs it and returns
     * false before the error is raised.
     */
    private void rejectRecursiveCalled(HttpServletResponse httpServletResponse) throws IOException {
        if (httpServletResponse == null || httpServletResponse.isCommitted()) {
            return;
        }

        PrintWriter out = httpServletResponse.getWriter();
        out.println("Infinite Recursive Call indicated. Please, notify to system admin for checking log : ");
    }

    /**
     * Opens a transaction only when no active object is alive on the thread; nested standalone
     * starts return null. Both the origin hash and method name and the instrumented ones go into
     * the TransactionContext.
     */
    @Override
    public Object start(int originHash, String originMethodName, int hash, String methodName, Parameter parameter) {
        try {
            if (!activeObjectMeter.isDead()) {
                return null;
            }

            ServiceContext serviceContext = new StandaloneServiceContext(methodName, parameter);
            serviceContext.setType(0);
            serviceContext.setActiveObject(transactionResolver.begin(
                    new TransactionContext(originHash, originMethodName, hash, methodName, parameter, TransactionResolver.By.START)));

            return serviceContext;
        } catch (Throwable throwable) {
            whenOccurExceptionEnsureActiveObjectClose(throwable);
        }
        return null;
    }

    @Override
    public void end(Object stat, Throwable thr) {
        end(null, stat, thr);
    }

    /**
     * stat must be a ServiceContext from a start method; any other object fails the cast and goes
     * to the close path.
     */
    @Override
    public void end(Object returnValue, Object stat, Throwable thr) {
        if (stat == null) {
            //not http service
            return;
        }
        try {
            ServiceContext serviceContext = (ServiceContext) stat;
            // Types 2 and 3 end nothing because no transaction was begun for them.
            switch (serviceContext.getType()) {
                case 0:
                    transactionResolver.end(new TransactionContext(returnValue, thr, TransactionResolver.By.END));
                    break;
                case 1:
                    transactionResolver.end(new TransactionContext(serviceContext.getRequest(), serviceContext.getResponse(), thr, TransactionResolver.By.HTTP_END));
                    break;
                case 4:
                    transactionResolver.end(new TransactionContext(stat, thr, TransactionResolver.By.REACTIVE_END));
                    break;
                default:
                    //do nothing
                    break;
            }
            // After the ending step, thread tracing is switched to the trace_thread setting
            // whenever lazy_trace_thread is on.
            if (ConfigCache.getBoolean("lazy_trace_thread")) {
                ThreadPointCut.turnOnThread(ConfigCache.getBoolean("trace_thread"));
            }
        } catch (Throwable th) {
            whenOccurExceptionEnsureActiveObjectClose(th);
        }
    }

    private void whenOccurExceptionEnsureActiveObjectClose(Throwable throwable) {
        activeObjectMeter.close(Thread.currentThread());
        ActiveObjectErrorRaiser.whenOccurThrowable(throwable);
    }

    /**
     * Types 0 and 1 ask a merged rejector made of their own type-specific rejector plus the
     * repetitive-call one; a rejected call has its transaction ended at once with no return value
     * or throwable.
     */
    @Override
    public boolean reject(Object stat) {
        if (stat == null) {
            return false;
        }
        try {
            ServiceContext serviceContext = (ServiceContext) stat;
            switch (serviceContext.getType()) {
                case 0:
                    if (MergedServiceRejector.reject(serviceContext, StandaloneServiceRejector.INSTANCE, RepetitiveCallServiceRejector.INSTANCE)) {
                        transactionResolver.end(new TransactionContext(null, null, TransactionResolver.By.END));
                        return true;
                    }
                    break;
                case 1:
                    if (MergedServiceRejector.reject(serviceContext, HttpServiceRejector.INSTANCE, RepetitiveCallServiceRejector.INSTANCE)) {
                        transactionResolver.end(new TransactionContext(serviceContext.getRequest(), serviceContext.getResponse(), null, TransactionResolver.By.HTTP_END));
                        return true;
                    }
                    break;
                case 2:
                case 3:
                    //front measure and recursive call requests are rejected
                    return true;
                default:
                    //do nothing
                    break;
            }

            // A call that is not rejected marks its active object as running; type 4 contexts and
            // contexts without an active object also reach this point.
            if (serviceContext.getActiveObject() != null) {
                serviceContext.getActiveObject().activeServiceStatusCode = ActiveServiceStatusCodeDef.RUN;
            }
        } catch (Throwable throwable) {
            // Errors are logged and the call is treated as not rejected.
            Logger.info("I001", throwable);
        }
        return false;
    }

    /**
     * Each return helper hands stat to ProfileAdapter.call with its service function and a typed
     * default of false, 0 or null; the casts here and in returnInt need call to return a boxed
     * value of that type.
     */
    @Override
    public boolean returnBoolean(Object stat) {
        return (boolean) ProfileAdapter.call(serviceHandle -> ProfileAdapter.getService().rboolean(serviceHandle), stat, false);
    }

    @Override
    public int returnInt(Object stat) {
        return (int) ProfileAdapter.call(serviceHandle -> ProfileAdapter.getService().rint(serviceHandle), stat, 0);
    }

    @Override
    public Object returnObject(Object stat) {
        return ProfileAdapter.call(serviceHandle -> ProfileAdapter.getService().rObject(serviceHandle), stat, null);
    }

    /**
     * The adapter's guid comes first; if it is null or empty, the parameter's first string is
     * used. When both are empty, any earlier guid stays, and guidMaxLength bounds the stored
     * length.
     */
    @Override
    public void setGuidByParameter(int hash, String methodName, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        String guid = ProfileAdapter.call((serviceName, guidParameter) ->
                        ProfileAdapter.getGuid().setGuidByParameter(serviceName, guidParameter),
                methodName, new ParameterWrapper(parameter));

        if (guid != null && !guid.isEmpty()) {
            activeObject.guid = ConstraintOptions.guidMaxLength(guid);
        } else if (parameter != null && parameter.getFirstString() != null) {
            guid = parameter.getFirstString();
            if (guid != null && !guid.isEmpty()) {
                activeObject.guid = ConstraintOptions.guidMaxLength(guid);
            }
        }
    }

    /**
     * Same order as setGuidByParameter, except that the fallback is the return value itself when
     * it is a String.
     */
    @Override
    public void setGuidByReturn(int hash, String methodName, Object returnInstance) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        String guid = ProfileAdapter.call((serviceName, guidParameter) ->
                ProfileAdapter.getGuid().setGuidByReturn(serviceName, guidParameter), methodName, returnInstance);
        if (guid != null && !guid.isEmpty()) {
            activeObject.guid = ConstraintOptions.guidMaxLength(guid);
        } else if (returnInstance instanceof String) {
            guid = (String) returnInstance;
            if (!guid.isEmpty()) {
                activeObject.guid = ConstraintOptions.guidMaxLength(guid);
            }
        }
    }

    /**
     * Login follows the guid order but is stored without a length bound.
     */
    @Override
    public void setUserByParameter(int hash, String methodName, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        String user = ProfileAdapter.call((serviceName, userParameter) ->
                ProfileAdapter.getUser().setUserByParameter(serviceName, userParameter), methodName, new ParameterWrapper(parameter));
        if (user != null && !user.isEmpty()) {
            activeObject.login = user;
        } else if (parameter != null && parameter.getFirstString() != null) {
            user = parameter.getFirstString();
            if (user != null && !user.isEmpty()) {
                activeObject.login = user;
            }
        }
    }

    @Override
    public void setUserByReturn(int hash, String methodName, Object returnInstance) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        String user = ProfileAdapter.call((serviceName, userParameter)
                        -> ProfileAdapter.getUser().setUserByReturn(serviceName, userParameter),
                methodName, returnInstance);
        if (user != null && !user.isEmpty()) {
            activeObject.login = user;
        } else if (returnInstance instanceof String) {
            user = (String) returnInstance;
            if (!user.isEmpty()) {
                activeObject.login = (String) returnInstance;
            }
        }
    }

    @Override
    public void setClientIpByParameter(int hash, String methodName, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }
        clientIpSetting.setClientIpByParameter(activeObject, parameter);
    }

    /**
     * A null return value leaves the client ip unchanged.
     */
    @Override
    public void setClientIpByReturn(int hash, String methodName, Object returnInstance) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || returnInstance == null) {
            return;
        }
        clientIpSetting.setClientIpByReturn(activeObject, returnInstance);
    }

    /**
     * Goes on only for a non-null parameter whose isEmpty is true, a guid on the active object and
     * a configured header key.
     */
    @Override
    public void sendGuidByHttp(int hash, String methodName, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        if (parameter == null || !parameter.isEmpty()) {
            return;
        }
        String guidHttpHeaderKey = ConfigCache.getValue("guid_http_header_key");
        if (activeObject.guid == null || StringUtils.isNone(guidHttpHeaderKey)) {
            return;
        }

        // The header is set only on URLConnection targets, and only while their private connecting
        // field, read by reflection, is false; reflection or header errors are logged at trace
        // level and skipped.
        Object that = parameter.getThis();
        if (that instanceof URLConnection) {
            try {
                boolean connecting = (boolean) ClassUtility.getDeclaredFieldValue(that, "connecting");
                if (!connecting) {
                    ((URLConnection) that).setRequestProperty(guidHttpHeaderKey, activeObject.guid);
                }
            } catch (Exception e) {
                //client header setup failed
                Logger.trace("I001", e);
            }
        }
    }

    /**
     * The index must be 0 to 9; other values and threads without an active object are ignored. The
     * slot is incremented once and an OPEN entry is added to the profile.
     */
    @Override
    public void leakCheckerOpen(String returnInfo, int leakArrayIndex) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || leakArrayIndex <= -1 || leakArrayIndex >= 10) {
            return;
        }
        activeObject.leaks[leakArrayIndex] = ++activeObject.leaks[leakArrayIndex];
        ProfileUtil.addProfile("OPEN " + returnInfo);
    }

    /**
     * Decrements the slot but not below zero: a close with no matching open turns 0 into -1, which
     * is clamped back to 0.
     */
    @Override
    public void leakCheckerClose(String returnInfo, int leakArrayIndex) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null || leakArrayIndex <= -1 || leakArrayIndex >= 10) {
            return;
        }
        int leak = activeObject.leaks[leakArrayIndex];
        leak--;
        if (leak < 0) {
            leak = 0;
        }
        activeObject.leaks[leakArrayIndex] = leak;
        ProfileUtil.addProfile("CLOSE " + returnInfo);
    }

}
