package aries.runtime.wrap;

import aries.base.AgentDataSenderKeeper;
import aries.base.AgentSendPriority;
import aries.base.ErrorSender;
import aries.base.IAgentDataSender;
import aries.base.WrapperFactory;
import aries.base.config.ConfigCache;
import aries.base.profile.ProfileSQL;
import aries.base.sql.IResultSetJWP;
import aries.lang.profile.PiData;
import aries.lang.profile.PiDbMessage;
import aries.lang.profile.PiSql;
import aries.lang.profile.PiSqlFetch;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.impl.ProfileSQLConnectionImpl;
import aries.runtime.tracer.impl.ProfileSQLParameterImpl;
import aries.runtime.tracer.impl.ProfileSQLStatementImpl;
import aries.runtime.tracer.jdbc.ConnectionWrapper;
import aries.runtime.tracer.jdbc.OpenCloseImpl;
import aries.runtime.tracer.loupeon.LoupeonDb2Connector;
import aries.runtime.tracer.loupeon.LoupeonOracleConnector;
import aries.runtime.tracer.sherpa.SherpaMssqlConnector;
import aries.runtime.tracer.sherpa.SherpaOracleConnector;
import aries.runtime.tracer.sherpa.SherpaTiberoConnector;
import aries.util.BytesFromImmutableByteArray;
import aries.util.HashUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.sql.rowset.RowSetProvider;

import static aries.runtime.wrap.AbstractWrapperFactory.getClassByteCode;
import static org.junit.jupiter.api.Assertions.*;

/**
 * JDBC calls of an application run through the runtime's wrappers (WrapperFactoryImpl, as Jdk8ModuleMain
 * sets it) on a stand-in driver, and are read back from the transaction's profile and the errors sent.
 */
class JdbcTraceTest {
    static final List<byte[]> SENT = new CopyOnWriteArrayList<>();
    final List<String> calls = new ArrayList<>();
    final Map<String, Object> answers = new HashMap<>();
    ActiveObject ao;

    @BeforeAll
    static void setUp() {
        AgentDataSenderKeeper.set(new IAgentDataSender() {
            public boolean enqueueSendingRecordAndGetResult(AgentSendPriority p, byte[] b) { return true; }
            public boolean enqueueSendingRawDataAndGetResult(AgentSendPriority p, byte[] b) { return SENT.add(b); }
            public void sendRawData(AgentSendPriority p, byte[] b) { SENT.add(b); }
        });
        ProfileSQL.set(new ProfileSQLStatementImpl(new SherpaOracleConnector(), new SherpaTiberoConnector(),
                new SherpaMssqlConnector(), new LoupeonOracleConnector(), new LoupeonDb2Connector()),
                new ProfileSQLParameterImpl(), new ProfileSQLConnectionImpl());
        WrapperFactory.set(new WrapperFactoryImpl());
    }

    @BeforeEach
    void begin() {
        ao = new ActiveObject(1000, 0);
        ao.txid = 4711;
        ao.thread = Thread.currentThread();
        ao.threadHash = Thread.currentThread().hashCode();
        ao.startTime = System.currentTimeMillis();
        ao.parentProfileIndex = 0; // inside a profiled method
        ActiveObjectMeter.getInstance().open(Thread.currentThread(), ao);
    }

    @AfterEach
    void end() {
        ActiveObjectMeter.getInstance().close(Thread.currentThread());
    }

    @Test
    void preparedStatementRecordsSqlBoundParametersAndFetch() throws Exception {
        int[] rows = {3};
        answers.put("next", (Callable<Boolean>) () -> rows[0]-- > 0);
        Connection c = WrapperFactory.getConnection(fake(Connection.class), true, "jdbc/emp");
        assertTrue(c instanceof ConnectionWrapper);
        String query = "select name from emp where id = ? and dept = ?";
        try (PreparedStatement ps = c.prepareStatement(query)) {
            ps.setInt(1, 7);
            ps.setString(2, "sales");
            int n = 0;
            for (ResultSet rs = ps.executeQuery(); rs.next(); n++) {
            }
            assertEquals(3, n);
        }
        c.close();

        PiSql sql = profile(PiSql.class).get(0);
        assertEquals(HashUtil.hash(query), sql.key);
        assertEquals("[7, sales]", Arrays.toString(Arrays.stream(sql.boundParameters).map(p -> p.value).toArray()));
        assertEquals(3, profile(PiSqlFetch.class).get(0).count);
        assertEquals(1, ao.jdbc.sqlCount);
        assertEquals(3, ao.jdbc.fetchCount);
    }

    @Test
    void sqlTextKeepsItsCastsAndALongBoundValueIsCutOnce() throws Exception {
        ConfigCache.put("sql_profile_bind_param_length", 5);
        Connection c = WrapperFactory.getConnection(fake(Connection.class), true, "jdbc/emp");
        String query = "select name from emp where id::text = ?";
        try (PreparedStatement ps = c.prepareStatement(query)) {
            ps.setObject(1, "abcdefgh");
            ps.executeQuery();
        } finally {
            ConfigCache.remove("sql_profile_bind_param_length");
        }
        c.close();

        PiSql sql = profile(PiSql.class).get(0);
        assertEquals(HashUtil.hash(query), sql.key);
        assertEquals("abcde...(8)", sql.boundParameters[0].value);
    }

    @Test
    void failedStatementIsProfiledWithItsErrorAndRethrown() throws Exception {
        SQLException failure = new SQLException("no table");
        answers.put("executeUpdate", (Callable<Object>) () -> { throw failure; });
        Connection c = WrapperFactory.getConnection(fake(Connection.class), true, "jdbc/emp");
        Statement st = c.createStatement();
        assertSame(failure, assertThrows(SQLException.class, () -> st.executeUpdate("delete from emp where id = 12")));
        st.close();
        c.close();

        PiSql sql = profile(PiSql.class).get(0);
        assertEquals(1, sql.errTextKey);
        assertEquals("12", sql.inlineParameters[0].value);
        assertEquals(1, ao.jdbc.sqlCount);
        assertEquals(0, ao.jdbc.sqlHash);
    }

    @Test
    void connectionLeftOpenIsReportedAndClosedByForce() throws Throwable {
        ConnectionJWP c = (ConnectionJWP) WrapperFactory.getConnection(fake(Connection.class), true, "jdbc/emp");
        c.finalize();
        byte[] leak = BytesFromImmutableByteArray.create(ErrorSender.marshallError((short) 1004, 0, ao.txid, 0));
        assertTrue(SENT.stream().anyMatch(b -> b.length > leak.length && Arrays.equals(Arrays.copyOfRange(b, b.length - leak.length, b.length), leak)));

        new OpenCloseImpl().close(); // connection_close
        assertTrue(calls.contains("close"));
        assertEquals(1, count(2));
    }

    @Test
    void workNeitherCommittedNorRolledBackIsReportedAtClose() throws Exception {
        answers.put("getAutoCommit", false);
        for (boolean commit : new boolean[] {true, false}) {
            Connection c = WrapperFactory.getConnection(fake(Connection.class), true, "jdbc/emp");
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("update emp set dept = 1");
            if (commit) {
                c.commit();
            }
            c.close();
        }
        assertEquals(1, count(3));
        assertEquals(1, count(7));
    }

    @Test
    void vendorResultSetIsWrappedFromTheTemplate() throws Exception {
        Object vendor = RowSetProvider.newFactory().createJdbcRowSet();
        byte[] merged = AsmWrapperBuilder.merge(getClassByteCode(getClass(), ResultSetJWP.class.getName()), vendor);
        Class<?> wrapper = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() { return defineClass(vendor.getClass().getName() + "JWP", merged, 0, merged.length); }
        }.define();
        IResultSetJWP rs = (IResultSetJWP) wrapper.getDeclaredConstructor().newInstance();
        int[] rows = {2};
        answers.put("next", (Callable<Boolean>) () -> rows[0]-- > 0);
        rs.init(fake(ResultSet.class), null);
        while (rs.next()) {
        }
        assertEquals(2, profile(PiSqlFetch.class).get(0).count);
    }

    private long count(int xtype) throws Exception {
        return profile(PiDbMessage.class).stream().filter(m -> m.xtype == xtype).count();
    }

    private <T> List<T> profile(Class<T> type) throws Exception {
        Field entries = ActiveObject.class.getDeclaredField("profileEntry");
        entries.setAccessible(true);
        return Arrays.stream((PiData[]) entries.get(ao)).filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** A stand-in driver object: answers by method name, the connection from statements, defaults else. */
    private <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            calls.add(m.getName());
            Object answer = answers.get(m.getName());
            Class<?> r = m.getReturnType();
            if (answer instanceof Callable) {
                return ((Callable<?>) answer).call();
            } else if (answer != null) {
                return answer;
            } else if (m.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (m.getName().equals("equals")) {
                return proxy == args[0];
            } else if (r.isInterface() && r.getName().startsWith("java.sql.")) {
                return fake(r);
            }
            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : r == String.class ? type.getSimpleName() : null;
        }));
    }
}
