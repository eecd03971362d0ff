package aries.control.bci;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.profile.IProfileMethod;
import aries.base.profile.ProfileMethod;
import aries.base.profile.ProfileSQL;
import aries.base.profile.ProfileSQLStatement;
import aries.control.RealTransformerImpl;
import aries.control.bci.pointcut.JdbcPointCutDispatcher;
import aries.control.bci.type.MethodParameterType;
import aries.org.objectweb.asm.ClassReader;
import aries.org.objectweb.asm.ClassWriter;
import aries.org.objectweb.asm.commons.ClassRemapper;
import aries.org.objectweb.asm.commons.SimpleRemapper;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A class chosen by a pointcut is patched, verifies in a fresh loader, runs as before and calls its tracer. */
class PatchTest {
    private static final List<String> calls = new ArrayList<>();

    @BeforeEach
    void record() {
        calls.clear();
        ProfileMethod.set(new IProfileMethod() {
            public Object start(int hash, String name) { calls.add("start " + name); return "stat"; }
            public void end(Object stat, Throwable t) { calls.add("end " + stat + (t != null ? " " + t.getMessage() : "")); }
            public void capture(int hash, String name, Parameter p) {
                calls.add(name + " " + p.getThis() + " " + Arrays.toString(p.getValues()) + " " + p.getParamOrder() + " " + p.getFirstString());
            }
        });
    }

    @Test
    void transformerPatchesTheConfiguredClassOnly() throws Exception {
        ConfigCache.put("profile_method_class", new String[] {"sample.Target"});
        RealTransformerImpl transformer = RealTransformerImpl.getInstance();
        transformer.getPointCutResolver().refresh(11);
        ClassLoader loader = PatchTest.class.getClassLoader();
        assertNull(transformer.transform(loader, "sample/Statement", null, renamed(SampleStatement.class, "sample/Statement")));

        byte[] patchedBytes = transformer.transform(loader, "sample/Target", null, renamed(SampleTarget.class, "sample/Target"));
        Class<?> patched = load(AsmUtility.parse(patchedBytes));
        Object target = create(patched, "p");
        assertEquals("pa", call(target, "plain", "a"));
        assertEquals(-1, call(target, "guarded", 0));
        assertEquals(6.5, call(patched, "sum", 1L, 2.5, 3));
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> call(target, "fail"));
        assertEquals("failed", thrown.getCause().getMessage());
        assertEquals(Arrays.asList("start sample.Target.plain(Ljava/lang/String;)Ljava/lang/String;", "end stat",
                "start sample.Target.guarded(I)I", "end stat", "start sample.Target.sum(JDI)D", "end stat",
                "start sample.Target.fail()V", "end stat failed"), calls);
    }

    @Test
    void argumentsOfStaticAndInstanceMethods() throws Exception {
        ClassWrapper cw = parse(SampleTarget.class);
        PatchCallback callback = new PatchCallback() {
            public boolean condition(MethodWrapper mw, ClassWrapper c, aries.control.pointcut.MethodSelector s) {
                return mw.mn.name.equals("sum") || mw.mn.name.equals("plain");
            }
            public boolean patch(MethodWrapper mw, Patch patch, ClassWrapper c) {
                return patch.patch(c, mw, "1,2");
            }
        };
        assertTrue(new PatchExecutor("test", MethodParameterType.INSTANCE).patch(cw, null, callback));
        Class<?> patched = load(cw);
        Object target = create(patched, "p");
        assertEquals(6.5, call(patched, "sum", 1L, 2.5, 3));
        assertEquals("pb", call(target, "plain", "b"));
        String name = SampleTarget.class.getName();
        assertEquals(name + ".sum(JDI)D null [1, 2.5, 3] 1,2 null", calls.get(0));
        assertTrue(calls.get(1).matches(name + "\\.plain.* " + name + "@.* \\[b\\] 1,2 b"), calls.get(1));
    }

    @Test
    void jdbcStatementConstructorExecuteAndClose() throws Exception {
        List<String> sql = new ArrayList<>();
        ProfileSQL.set(new ProfileSQLStatement() {
            public void stmtOpen(Object stmt, Object leak) { sql.add("open"); }
            public Object start(Object stmt, byte method, String text) { sql.add("start " + method + " " + text); return "stat"; }
            public void end(Object stat, Throwable t) { sql.add("end " + stat + " " + t); }
            public void stmtClose(Object stmt, Object leak) { sql.add("close"); }
        }, null, null);
        ConfigCache.put("profile_sql_statement", new String[] {SampleStatement.class.getName()});
        ClassWrapper cw = parse(SampleStatement.class);
        assertTrue(new JdbcPointCutDispatcher().perform(null, null, null, cw));
        Class<?> patched = load(cw);
        Object statement = create(patched);
        assertEquals(true, call(statement, "execute", "select 1"));
        call(statement, "close");
        assertEquals(Arrays.asList("open", "start 3 select 1", "end stat null", "close"), sql);
        assertNotNull(patched.getField("_j5_jf_leak_"));
    }

    private static byte[] renamed(Class<?> clazz, String name) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(AsmUtility.readClassBytesOrNull(clazz.getClassLoader(), clazz.getName()))
                .accept(new ClassRemapper(writer, new SimpleRemapper(clazz.getName().replace('.', '/'), name)), 0);
        return writer.toByteArray();
    }

    private static ClassWrapper parse(Class<?> clazz) {
        return AsmUtility.parse(AsmUtility.readClassBytesOrNull(clazz.getClassLoader(), clazz.getName()));
    }

    private static Class<?> load(ClassWrapper cw) throws Exception {
        byte[] bytes = AsmUtility.toBytes(cw);
        Class<?> clazz = new ClassLoader(PatchTest.class.getClassLoader()) {
            Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
        }.define();
        Class.forName(clazz.getName(), true, clazz.getClassLoader());
        return clazz;
    }

    private static Object create(Class<?> clazz, Object... args) throws Exception {
        Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /** Calls the method of the object, or the static method of the class. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

class SampleTarget {
    private final String prefix;

    SampleTarget(String prefix) {
        this.prefix = prefix;
    }

    String plain(String s) {
        return prefix + s;
    }

    int guarded(int divisor) {
        try {
            return 12 / divisor;
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    static double sum(long a, double b, int c) {
        return a + b + c;
    }

    void fail() {
        throw new IllegalStateException("failed");
    }
}

class SampleStatement {
    boolean execute(String sql) {
        return !sql.isEmpty();
    }

    void close() {
    }
}
