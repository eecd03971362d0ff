package aries.runtime.recorder.method.autoprofiler;

import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 샘플링한 스택에서 auto_profile_method_elapsed_time 이상 머문 메소드를 auto_profile_method_class 에 더하고
 * 제어 모듈에 메소드 포인트컷(11)을 다시 적용하게 하여, 그 뒤로는 그 메소드들이 프로파일에 나오게 한다.
 */
public class AutoMethodProfiler {
    public static final AutoMethodProfiler INSTANCE = new AutoMethodProfiler();

    private static final int METHOD_POINTCUT = 11;
    private static final String AUTO_PROFILE_METHOD_CLASS = "auto_profile_method_class";

    private AutoMethodProfiler() {
    }

    public List<MethodStackElement> convertToJenniferNewStack(StackTraceElement[] stackTrace, int from) {
        final List<MethodStackElement> result = new ArrayList<MethodStackElement>();
        for (int i = from; i < stackTrace.length; i++) {
            result.add(new MethodStackElement(stackTrace[i].getClassName(), stackTrace[i].getMethodName()));
        }
        return result;
    }

    /**
     * 서비스 시작점 클래스. 스택에서 그 아래(컨테이너 쪽)는 샘플링하지 않는다.
     */
    public boolean isReservedServiceClass(String className) {
        if ("javax.servlet.http.HttpServlet".equals(className) || "jakarta.servlet.http.HttpServlet".equals(className)) {
            return true;
        }
        for (String serviceClass : ConfigCache.getValues("profile_service_class")) {
            final int space = serviceClass.indexOf(' ');
            if (className.equals(space < 0 ? serviceClass.trim() : serviceClass.substring(0, space))) {
                return true;
            }
        }
        return false;
    }

    public boolean isIgnoreSampling(String method) {
        if (method.startsWith("aries.")) {
            return true;
        }
        for (String ignorePackage : ConfigCache.getValues("auto_profile_ignore_package")) {
            if (method.startsWith(ignorePackage)) {
                return true;
            }
        }
        return false;
    }

    public void initActiveObjectStackTrace(ActiveObject activeObject, ThreadInfo threadInfo, int from) {
        final LinkedList<MethodStackElement> stackTrace = new LinkedList<MethodStackElement>();
        for (MethodStackElement element : convertToJenniferNewStack(threadInfo.getStackTrace(), from)) {
            if (isReservedServiceClass(element.className)) {
                break;
            }
            if (!isIgnoreSampling(element.toString())) {
                element.liveTimeMillis = ConfigCache.getInt("auto_profile_sampling_interval");
                stackTrace.add(element);
            }
        }
        activeObject.stackTrace = stackTrace;
    }

    /**
     * 샘플링이 끝난 (트랜잭션이 끝난) 서비스의 오래 머문 메소드를 프로파일 대상으로 올린다.
     */
    public void profile(ActiveObject activeObject) {
        MethodSamplingTargetChooser.INSTANCE.beSampledApplications.add(activeObject.serviceHash);
        final List<MethodStackElement> stackTrace = activeObject.stackTrace;
        activeObject.stackTrace = null;
        if (stackTrace == null) {
            return;
        }

        final int minimumTime = ConfigCache.getInt("auto_profile_method_elapsed_time");
        final int maxCount = ConfigCache.getInt("auto_profile_method_class_max_count");
        final Set<String> methods = new LinkedHashSet<String>(Arrays.asList(ConfigCache.getValues(AUTO_PROFILE_METHOD_CLASS)));
        boolean added = false;
        for (MethodStackElement element : stackTrace) {
            if (element.liveTimeMillis >= minimumTime && methods.size() < maxCount
                    && methods.add(element.className + " " + element.methodName)) {
                Logger.info("I031", "auto profile method : " + element + " (" + element.liveTimeMillis + " ms)");
                added = true;
            }
        }

        if (added) {
            ConfigCache.put(AUTO_PROFILE_METHOD_CLASS, methods.toArray(new String[0]));
            ModuleManager.redefine(ModuleManager.getControlModule(), METHOD_POINTCUT, AUTO_PROFILE_METHOD_CLASS);
        }
    }
}
