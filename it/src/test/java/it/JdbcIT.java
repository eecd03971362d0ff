package it;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JDBC over an in-JVM H2 database, in one run of one transaction: the SQL profile with bound parameters, the traced
 * and wrapped connection of a DataSource looked up through JNDI, the forced close and the leak check, and the generic
 * open/close leak checker; then the metrics of a HikariCP pool read through JMX.
 */
class JdbcIT {

    private static AgentRun run;

    @BeforeAll
    static void runProgram() throws Exception {
        run = AgentRun.run(JdbcProgram.class, "profile_service_class = it.JdbcProgram handle",
                "enable_datasource_trace = true", "jdbc_datasource_class = org.h2.jdbcx.JdbcDataSource",
                "db_connection_count = org.h2.jdbc.JdbcConnection",
                // a CallableStatement declared as a plain Statement: its executeUpdate() takes no SQL argument
                "profile_sql_statement = org.h2.jdbc.JdbcCallableStatement",
                "connection_close = it.JdbcProgram release", "enable_statement_leak_trace = true", "leak_check_finalizer_object_size = 1",
                "object_leak_checker_open = RES:it.JdbcResource open()V", "object_leak_checker_close = RES:it.JdbcResource close()V");
    }

    @Test
    void sqlWithBoundParametersIsProfiled() {
        assertTrue(run.program.contains("name seven\ncalled 1"), run.program);
        assertTrue(run.server.matches("(?s).*text type 2, hash -?\\d+: insert into item values\\(\\?, \\?\\)\n.*")
                && run.server.matches("(?s).*text type 2, hash -?\\d+: select name from item where id = #\n.*")
                && run.server.matches("(?s).*text type 2, hash -?\\d+: delete from item where id = #\n.*"), run.server);
        assertTrue(run.server.matches("(?s).*raw data type 7: \\d+ bytes[^\n]*seven.*") && run.server.contains("raw data type 6:"), run.server);
    }

    @Test
    void jndiDataSourceConnectionIsTracedAndWrapped() {
        // looked up through JNDI: the DataSource named by the agent, its connection traced
        assertTrue(run.program.contains("connection aries.runtime.tracer.jdbc.NamedDataSource aries.runtime.tracer.jdbc.ConnectionWrapper"),
                run.program);
        assertTrue(run.server.matches("(?s).*raw data type 7: [^\n]*conn0: url=jdbc:h2:mem:it.*"), run.server);
        assertTrue(run.log.contains("INF org.h2.jdbc.JdbcConnection is a JDBC Connection"), run.log);
    }

    @Test
    void connectionIsClosedByTheAgentAndLeakedStatementReported() {
        assertTrue(run.program.contains("closed by the agent true"), run.program);
        assertTrue(run.server.matches("(?s).*text type 3, hash -?\\d+: org.h2.jdbc.JdbcStatement\n.*") && run.server.contains("raw data type 14:"),
                run.server);
    }

    @Test
    void openedObjectIsCheckedForLeaks() {
        assertTrue(run.server.matches("(?s).*raw data type 7: [^\n]*OPEN RES.*"), run.server);
    }

    @Test
    void droppedUnclosedConnectionOfTheVendorWrapperIsReportedAndClosed() throws Exception {
        AgentRun wrapped = AgentRun.run(WrapperProgram.class, "profile_service_class = it.WrapperProgram handle",
                "enable_datasource_trace = true", "jdbc_datasource_class = org.h2.jdbcx.JdbcDataSource", "enable_jdbc_vendor_wrapper = true",
                "auto_connection_close = true", "check_connection_unclosed = true", "leak_check_finalizer_object_size = 1");

        assertTrue(wrapped.program.contains("connection org.h2.jdbc.JdbcConnectionJWP of org.h2.jdbc.JdbcConnection\n")
                && wrapped.program.contains("closed by the agent 3"), wrapped.program + wrapped.log);
        assertTrue(wrapped.server.contains("raw data type 14:"), wrapped.server);
    }

    /** The same SQL job on a real PostgreSQL server (-Dit.postgresql=host:port, which .ci/run gives) with its driver. */
    @Test
    void postgresqlPreparedStatementsAreProfiled() throws Exception {
        String server = System.getProperty("it.postgresql");
        assumeTrue(server != null, "no PostgreSQL server given (-Dit.postgresql=host:port)");
        AgentRun pg = AgentRun.run(new String[] {"-Dit.postgresql=" + server}, PostgresProgram.class, new String[0],
                "profile_service_class = it.PostgresProgram handle", "sql_fetch_warning_count = 1");

        assertTrue(pg.program.contains("rows 2 [item0, item1]\nerror 42P01"), pg.program + pg.log);
        assertTrue(pg.server.matches("(?s).*text type 2, hash -?\\d+: insert into stock values\\(\\?, \\?\\)\n.*")
                && pg.server.matches("(?s).*text type 2, hash -?\\d+: select name from stock where id >= \\? and name <> \\? order by id\n.*")
                && pg.server.matches("(?s).*text type 2, hash -?\\d+: select \\* from missing_table\n.*"), pg.server);
        // the bound values, the rows fetched (past sql_fetch_warning_count, so marked with their count), the error
        assertTrue(pg.server.matches("(?s).*raw data type 7: [^\n]*\\| item0 [^\n]*\\| item2 .*")
                && pg.server.matches("(?s).*text type 3, hash -?\\d+: setting warning count : 1, current count : 2\n.*")
                && pg.server.matches("(?s).*text type 3, hash -?\\d+: org.postgresql.util.PSQLException: [^\n]*missing_table.*"), pg.server);
    }

    @Test
    void poolMetricsAreReadFromJmx() throws Exception {
        AgentRun pool = AgentRun.run(PoolProgram.class, "profile_service_class = it.PoolProgram handle",
                "datasource_jmx_server = hikaricp3", "wait_initial_time_for_jmx_server = 0");

        assertTrue(pool.log.contains("DataSourceRecorder.prepare initialized true"), pool.log);
        assertTrue(pool.server.contains("record 105:"), pool.server);
    }
}

/** The program: one transaction over H2. */
class JdbcProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(2000); // the runtime module starts once the service class is patched
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:it;DB_CLOSE_DELAY=-1");
        NamingManager.setInitialContextFactoryBuilder(env -> environment -> (Context) Proxy.newProxyInstance(
                JdbcProgram.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, arguments) -> h2));
        new JdbcProgram().handle();
        System.gc();
        System.runFinalization();
        AgentRun.flush();
    }

    public void handle() throws SQLException, NamingException {
        DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/it");
        Connection connection = dataSource.getConnection();
        System.out.println("connection " + dataSource.getClass().getName() + " " + connection.getClass().getName());
        connection.createStatement().execute("create table item(id int, name varchar(20))"); // left unclosed
        try (PreparedStatement insert = connection.prepareStatement("insert into item values(?, ?)")) {
            insert.setInt(1, 7);
            insert.setString(2, "seven");
            insert.executeUpdate();
        }
        try (Statement select = connection.createStatement(); ResultSet rs = select.executeQuery("select name from item where id = 7")) {
            while (rs.next()) {
                System.out.println("name " + rs.getString(1));
            }
        }
        try (CallableStatement call = connection.prepareCall("delete from item where id = 7")) {
            System.out.println("called " + call.executeUpdate());
        }
        release();
        System.out.println("closed by the agent " + connection.isClosed());
        new JdbcResource().open();
    }

    /** connection_close: the agent closes the thread's connection here. */
    public void release() {
    }
}

/** object_leak_checker_open/close: opened and never closed. */
class JdbcResource {
    public void open() {
    }

    public void close() {
    }
}

/**
 * The program: three transactions that each take a connection of the vendor wrapper and drop it unclosed; the driver's
 * own connections behind them stay referenced, to see whether the agent closed them.
 */
class WrapperProgram {
    static final java.util.List<Connection> INNER = new java.util.ArrayList<>();

    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(2000); // the runtime module starts once the service class is patched
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:wrapped;DB_CLOSE_DELAY=-1");
        for (int i = 0; i < 3; i++) {
            new WrapperProgram().handle(h2);
        }
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(200);
        }
        int closed = 0;
        for (Connection inner : INNER) {
            closed += inner.isClosed() ? 1 : 0;
        }
        System.out.println("closed by the agent " + closed);
        AgentRun.flush();
    }

    public void handle(DataSource dataSource) throws SQLException {
        Connection connection = dataSource.getConnection();
        Statement statement = connection.createStatement();
        statement.execute("select 1");
        System.out.println("connection " + connection.getClass().getName() + " of " + statement.getConnection().getClass().getName());
        INNER.add(statement.getConnection());
    }
}

/** The program: prepared inserts, a prepared select read, a failing statement, on the PostgreSQL server given. */
class PostgresProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        Thread.sleep(2000); // the runtime module starts once the service class is patched
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + System.getProperty("it.postgresql") + "/postgres", "aries", "")) {
            connection.createStatement().execute("drop table if exists stock; create table stock(id int, name varchar(20))");
            new PostgresProgram().handle(connection);
        }
        AgentRun.flush();
    }

    public void handle(Connection connection) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("insert into stock values(?, ?)")) {
            for (int id = 0; id < 3; id++) {
                insert.setInt(1, id);
                insert.setString(2, "item" + id);
                insert.executeUpdate();
            }
        }
        try (PreparedStatement select = connection.prepareStatement("select name from stock where id >= ? and name <> ? order by id")) {
            select.setInt(1, 0);
            select.setString(2, "item2");
            java.util.List<String> names = new java.util.ArrayList<>();
            for (ResultSet rs = select.executeQuery(); rs.next(); ) {
                names.add(rs.getString(1));
            }
            System.out.println("rows " + names.size() + " " + names);
        }
        try (Statement failing = connection.createStatement()) {
            failing.executeQuery("select * from missing_table");
        } catch (SQLException e) {
            System.out.println("error " + e.getSQLState());
        }
    }
}

/** The program: a HikariCP pool over H2 that registers its MBeans, one connection held. */
class PoolProgram {
    public static void main(String[] args) throws Exception {
        AgentRun.awaitSession();
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:h2:mem:pool");
        config.setPoolName("ItPool");
        config.setRegisterMbeans(true);
        try (HikariDataSource pool = new HikariDataSource(config); Connection held = pool.getConnection()) {
            new PoolProgram().handle();
            Thread.sleep(4000);
        }
        AgentRun.flush();
    }

    /** the service whose patching starts the runtime module, which reads the pool each second */
    public void handle() {
    }
}
