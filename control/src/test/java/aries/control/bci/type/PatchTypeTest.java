package aries.control.bci.type;

import aries.base.LeakChecker;
import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.profile.IJvmExecutorService;
import aries.base.profile.IProfileMethod;
import aries.base.profile.IProfileOpenClose;
import aries.base.profile.IProfileService;
import aries.base.profile.IProfileThread;
import aries.base.profile.JvmExecutorService;
import aries.base.profile.ProfileJdbc;
import aries.base.profile.ProfileMethod;
import aries.base.profile.ProfileService;
import aries.base.profile.ProfileThread;
import aries.control.IPointCut;
import aries.control.bci.pointcut.ExternalCallNamingParameterPointCut;
import aries.control.bci.pointcut.LeakCheckerClosePointCut;
import aries.control.bci.pointcut.LeakCheckerOpenPointCut;
import aries.control.bci.pointcut.MethodParameterPointCut;
import aries.control.bci.pointcut.MethodPointCut;
import aries.control.bci.pointcut.MethodReturnPointCut;
import aries.control.bci.pointcut.ProfileClosePointCut;
import aries.control.bci.pointcut.ServiceAppendNamingParameterPointCut;
import aries.control.bci.pointcut.ServiceNamingParameterPointCut;
import aries.control.bci.pointcut.ThreadInterfaceInvokePointCut;
import aries.control.bci.pointcut.ThreadInterfacePointCut;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each kind of patch, applied by its pointcut to a small class, loaded in a fresh loader and run:
 * the tracer front gets the calls the type's start/end descriptors give.
 */
class PatchTypeTest {

    private static final List<Object> calls = new ArrayList<>();

    public static class Work implements Callable<Object>, Function<Object, Object> {
        public Object call() {
            throw new IllegalStateException("failed");
        }

        public Object apply(Object in) {
            return "re:" + in;
        }
    }

    public static class Job implements Runnable {
        public void run() {
        }
    }

    public static class Direct implements Executor {
        public void execute(Runnable command) {
            command.run();
        }

        public Object submit(Object task) {
            return task;
        }
    }

    @BeforeAll
    static void allowNestedClasses() {
        ConfigCache.put("_ignore_anonymous_class", false);
    }

    @BeforeEach
    void clearCalls() {
        calls.clear();
    }

    @Test
    void methodPatchStartsAndEndsWithTheThrowable() throws Exception {
        ProfileMethod.set(new IProfileMethod() {
            public Object start(int hash, String fullDescriptor) { calls.add(fullDescriptor); return "stat"; }
            public void end(Object stat, Throwable throwable) { calls.add(stat); calls.add(throwable); }
        });
        config("profile_method_class", Work.class.getName() + " call");
        Callable<?> work = (Callable<?>) newPatched(Work.class, new MethodPointCut());
        IllegalStateException thrown = assertThrows(IllegalStateException.class, work::call);
        assertEquals(Arrays.asList(Work.class.getName() + ".call()Ljava/lang/Object;", "stat", thrown), take());
    }

    @Test
    void methodPatchSkipsAnIgnoredClass() {
        config("profile_method_class", Work.class.getName() + " call");
        config("profile_method_ignore_class", Work.class.getName());
        try {
            byte[] bytes = bytesOf(Work.class);
            assertFalse(new MethodPointCut().perform(null, null, bytes, AsmUtility.parse(bytes)));
        } finally {
            ConfigCache.remove("profile_method_ignore_class");
        }
    }

    @Test
    void namingParameterPatchesSkipAMethodTheirOwnIgnoreListNames() {
        config("profile_externalcall_name_param", Work.class.getName() + " apply{1}");
        config("service_append_naming_param", Work.class.getName() + " apply{1}");
        config("profile_service_name_param", Work.class.getName() + " apply{1}");
        String[] ignores = { "profile_externalcall_ignore_class", "service_append_naming_ignore_class", "profile_service_ignore_class" };
        for (String ignore : ignores) {
            config(ignore, Work.class.getName() + " apply");
        }
        try {
            byte[] bytes = bytesOf(Work.class);
            for (IPointCut pointCut : new IPointCut[] { new ExternalCallNamingParameterPointCut(),
                    new ServiceAppendNamingParameterPointCut(), new ServiceNamingParameterPointCut() }) {
                assertFalse(pointCut.perform(null, null, bytes, AsmUtility.parse(bytes)), pointCut.getName());
            }
        } finally {
            for (String ignore : ignores) {
                ConfigCache.remove(ignore);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void parameterAndReturnPatchesCaptureArgumentsAndResult() throws Exception {
        ProfileMethod.set(new IProfileMethod() {
            public void capture(int hash, String fullDescriptor, Parameter parameter) {
                calls.add(parameter.getThis().getClass().getName()); calls.add(parameter.get(0)); calls.add(parameter.getParamOrder());
            }
            public void capture(int hash, String fullDescriptor, Object rtn) { calls.add(rtn); }
        });
        config("profile_method_param", Work.class.getName() + " apply{1}");
        config("profile_method_return", Work.class.getName() + " apply");
        Function<Object, Object> work = (Function<Object, Object>) newPatched(Work.class,
                new MethodParameterPointCut(), new MethodReturnPointCut());
        assertEquals("re:x", work.apply("x"));
        assertEquals(Arrays.asList(Work.class.getName(), "x", "1", "re:x"), take());
    }

    @Test
    void closePatchClosesTheThreadsConnectionFirst() throws Exception {
        ProfileJdbc.set(new IProfileOpenClose() {
            public void close() { calls.add("close"); }
        });
        config("connection_close", Job.class.getName() + " run");
        ((Runnable) newPatched(Job.class, new ProfileClosePointCut())).run();
        assertEquals(Arrays.asList("close"), take());
    }

    @Test
    void threadPatchesMarkConstructionAndRun() throws Exception {
        ProfileThread.set(new IProfileThread() {
            public void constructor(Object object) { calls.add("new"); }
            public Object invokeStart(Object object) { calls.add("start"); return "stat"; }
            public void invokeEnd(Object object, Throwable thr) { calls.add(object); calls.add(thr); }
        });
        config("profile_asynchronous_class", Job.class.getName());
        ((Runnable) newPatched(Job.class, new ThreadInterfacePointCut(), new ThreadInterfaceInvokePointCut())).run();
        assertEquals(Arrays.asList("new", "start", "stat", null), take());
    }

    @Test
    void executorPatchesReportTheTaskAndRunItWrapped() throws Exception {
        List<Runnable> ran = new ArrayList<>();
        JvmExecutorService.set(new IJvmExecutorService() {
            public void execute(int hash, String fullDescriptor, Object runnable) { calls.add(fullDescriptor); calls.add(runnable); }
            public Runnable wrap(Runnable runnable) { return () -> { ran.add(runnable); runnable.run(); }; }
            public void submit(Object object) { calls.add(object); }
        });
        Runnable task = () -> calls.add("ran");
        byte[] bytes = JvmThreadPoolExecutorType.TYPE.create().patch(bytesOf(Direct.class));
        Class<?> direct = define(Direct.class, JvmAbstractExecutorServiceType.TYPE.create().patch(bytes));
        Object executor = direct.getDeclaredConstructor().newInstance();
        ((Executor) executor).execute(task);
        assertSame(task, direct.getMethod("submit", Object.class).invoke(executor, task));
        assertEquals(Arrays.asList(Direct.class.getName() + ".execute(Ljava/lang/Runnable;)V", task, "ran", task), take());
        assertEquals(Arrays.asList(task), ran);
    }

    @Test
    void leakCheckerPatchesCountOpenAndCloseUnderOneId() throws Exception {
        ProfileService.set(new IProfileService() {
            public void leakCheckerOpen(String id, int index) { calls.add("open " + id + " " + index); }
            public void leakCheckerClose(String id, int index) { calls.add("close " + id + " " + index); }
        });
        String open = Work.class.getName() + " call()Ljava/lang/Object;";
        String close = Work.class.getName() + " apply(Ljava/lang/Object;)Ljava/lang/Object;";
        ConfigCache.setLeakChecker(new String[] {open, close}, new String[] {"WORK", "WORK"});
        config("parsed_object_leak_checker_open", open);
        config("parsed_object_leak_checker_close", close);
        Object work = newPatched(Work.class, new LeakCheckerOpenPointCut(), new LeakCheckerClosePointCut());
        assertThrows(IllegalStateException.class, ((Callable<?>) work)::call);
        ((Function<?, ?>) work).apply(null);
        int index = LeakChecker.intern("WORK");
        assertEquals(Arrays.asList("open WORK " + index, "close WORK " + index), take());
    }

    private static void config(String key, String value) {
        ConfigCache.put(key, new String[] {value});
    }

    private static List<Object> take() {
        List<Object> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    private static byte[] bytesOf(Class<?> target) {
        return AsmUtility.readClassBytesOrNull(target.getClassLoader(), target.getName());
    }

    private static Object newPatched(Class<?> target, IPointCut... pointCuts) throws Exception {
        byte[] bytes = bytesOf(target);
        ClassWrapper cw = AsmUtility.parse(bytes);
        for (IPointCut pointCut : pointCuts) {
            assertTrue(pointCut.perform(target.getClassLoader(), null, bytes, cw), pointCut.getName());
        }
        return define(target, AsmUtility.toBytes(cw)).getDeclaredConstructor().newInstance();
    }

    private static Class<?> define(Class<?> target, byte[] bytes) {
        return new ClassLoader(PatchTypeTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(target.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }
}
