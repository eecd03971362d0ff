/*
 * Rebuilds, on each refresh, the lists of JDBC driver class names that the SQL pointcut targets.
 * The names sit in four buckets: plain statements, prepared statements, callable statements and
 * result sets. refresh first calls clear and addJdbcConfig. It then adds built-in driver names
 * chosen by five boolean config flags and ends with setClassAll. Each database has one group
 * method that fills all four buckets, plus four per-bucket methods. A flag can therefore turn on
 * either whole drivers or a single bucket across every driver. The buckets and the other calls
 * used here come from AbstractProfileSqlPointCut.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;

public abstract class AbstractSqlPointCut extends AbstractProfileSqlPointCut {

    @Override
    public void refresh() {
        // Runs before any put, since the calls below only add names and never remove one.
        clear();
        addJdbcConfig();
        // This flag adds all four buckets for every built-in group. The four flags after it each
        // add one bucket for every group, so on their own they only matter when this one is off.
        // Example: with only enable_reserved_sql_resultset set, every group's result-set names are
        // added but no statement names. With both this flag and a bucket flag set, that bucket's
        // names are put a second time.
        if (ConfigCache.getBoolean("enable_reserved_sql_pointcut")) {
            reservedDerby();
            reservedMssql();
            reservedSybase();
            reservedHsql();
            reservedH2();
            reservedTimesTen();
            reservedGoldilocks();
            reservedAurora();
            reservedSqlite();
            reservedVertica();
        }
        // Adds only the plain-statement names from every group, leaving the other three buckets as
        // addJdbcConfig left them.
        if (ConfigCache.getBoolean("enable_reserved_sql_statement")) {
            reservedDerbyStatement();
            reservedMssqlStatement();
            reservedSybaseStatement();
            reservedHsqlStatement();
            reservedH2Statement();
            reservedTimesTenStatement();
            reservedGoldilocksStatement();
            reservedAuroraStatement();
            reservedSqliteStatement();
            reservedVerticaStatement();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_preparedstatement")) {
            reservedDerbyPreparedStatement();
            reservedMssqlPreparedStatement();
            reservedSybasePreparedStatement();
            reservedHsqlPreparedStatement();
            reservedH2PreparedStatement();
            reservedTimesTenPreparedStatement();
            reservedGoldilocksPreparedStatement();
            reservedAuroraPreparedStatement();
            reservedSqlitePreparedStatement();
            reservedVerticaPreparedStatement();
        }
        // Only some groups put a callable-statement name, so for the other groups this flag adds
        // nothing.
        if (ConfigCache.getBoolean("enable_reserved_sql_callablestatement")) {
            reservedDerbyCallableStatement();
            reservedMssqlCallableStatement();
            reservedSybaseCallableStatement();
            reservedHsqlCallableStatement();
            reservedH2CallableStatement();
            reservedTimesTenCallableStatement();
            reservedGoldilocksCallableStatement();
            reservedAuroraCallableStatement();
            reservedSqliteCallableStatement();
            reservedVerticaCallableStatement();
        }
        if (ConfigCache.getBoolean("enable_reserved_sql_resultset")) {
            reservedDerbyResultSet();
            reservedMssqlResultSet();
            reservedSybaseResultSet();
            reservedHsqlResultSet();
            reservedH2ResultSet();
            reservedTimesTenResultSet();
            reservedGoldilocksResultSet();
            reservedAuroraResultSet();
            reservedSqliteResultSet();
            reservedVerticaResultSet();
        }
        // Called after every put, so it works on the buckets in their final form for this refresh.
        setClassAll();
    }

    /**
     * Every group method follows this shape: it calls its four bucket methods in turn (statement,
     * prepared, callable, result set), so a group can be enabled as one unit.
     */
    private void reservedHsql() {
        reservedHsqlStatement();
        reservedHsqlPreparedStatement();
        reservedHsqlCallableStatement();
        reservedHsqlResultSet();
    }

    /**
     * Names are put as plain fully qualified strings and no class is loaded here, so a driver that
     * the application does not ship costs nothing at this step.
     */
    private void reservedHsqlStatement() {
        classStatement.put("org.hsqldb.jdbc.JDBCStatement");
    }

    private void reservedHsqlPreparedStatement() {
        classPreparedStatement.put("org.hsqldb.jdbc.JDBCPreparedStatement");
    }

    private void reservedHsqlCallableStatement() {
        classCallableStatement.put("org.hsqldb.jdbc.JDBCCallableStatement");
    }

    private void reservedHsqlResultSet() {
        classResultSet.put("org.hsqldb.jdbc.JDBCResultSet");
    }

    /**
     * Same shape as the group above, with its own package; each bucket gets exactly one name.
     */
    private void reservedH2() {
        reservedH2Statement();
        reservedH2PreparedStatement();
        reservedH2CallableStatement();
        reservedH2ResultSet();
    }

    private void reservedH2Statement() {
        classStatement.put("org.h2.jdbc.JdbcStatement");
    }

    private void reservedH2PreparedStatement() {
        classPreparedStatement.put("org.h2.jdbc.JdbcPreparedStatement");
    }

    private void reservedH2CallableStatement() {
        classCallableStatement.put("org.h2.jdbc.JdbcCallableStatement");
    }

    private void reservedH2ResultSet() {
        classResultSet.put("org.h2.jdbc.JdbcResultSet");
    }

    private void reservedTimesTen() {
        reservedTimesTenStatement();
        reservedTimesTenPreparedStatement();
        reservedTimesTenCallableStatement();
        reservedTimesTenResultSet();
    }

    /**
     * The four names in this group share one package and a common JdbcOdbc prefix.
     */
    private void reservedTimesTenStatement() {
        classStatement.put("com.timesten.jdbc.JdbcOdbcStatement");
    }

    private void reservedTimesTenPreparedStatement() {
        classPreparedStatement.put("com.timesten.jdbc.JdbcOdbcPreparedStatement");
    }

    private void reservedTimesTenCallableStatement() {
        classCallableStatement.put("com.timesten.jdbc.JdbcOdbcCallableStatement");
    }

    private void reservedTimesTenResultSet() {
        classResultSet.put("com.timesten.jdbc.JdbcOdbcResultSet");
    }

    private void reservedGoldilocks() {
        reservedGoldilocksStatement();
        reservedGoldilocksPreparedStatement();
        reservedGoldilocksCallableStatement();
        reservedGoldilocksResultSet();
    }

    private void reservedGoldilocksStatement() {
        classStatement.put("indep.jdbc.core.JdbcStatement");
    }

    private void reservedGoldilocksPreparedStatement() {
        classPreparedStatement.put("indep.jdbc.core.JdbcPreparedStatement");
    }

    private void reservedGoldilocksCallableStatement() {
        classCallableStatement.put("indep.jdbc.core.JdbcCallableStatement");
    }

    private void reservedGoldilocksResultSet() {
        classResultSet.put("indep.jdbc.core.JdbcResultSet");
    }

    private void reservedAurora() {
        reservedAuroraStatement();
        reservedAuroraPreparedStatement();
        reservedAuroraCallableStatement();
        reservedAuroraResultSet();
    }

    private void reservedAuroraStatement() {
        // These names carry a relocated package prefix, so they are distinct strings from classes
        // with the same simple names elsewhere and must be listed on their own.
        classStatement.put("software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.StatementImpl");
    }

    private void reservedAuroraPreparedStatement() {
        classPreparedStatement.put("software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.ClientPreparedStatement");
    }

    private void reservedAuroraCallableStatement() {
    }

    private void reservedAuroraResultSet() {
        // The result-set class lives one package deeper than the two statement classes above it.
        classResultSet.put("software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.result.ResultSetImpl");
    }

    private void reservedDerby() {
        reservedDerbyStatement();
        reservedDerbyPreparedStatement();
        reservedDerbyCallableStatement();
        reservedDerbyResultSet();
    }

    /**
     * Two names go into each bucket in this group: one from an embedded implementation package and
     * one from a client package.
     */
    private void reservedDerbyStatement() {
        classStatement.put("org.apache.derby.impl.jdbc.EmbedStatement");
        classStatement.put("org.apache.derby.client.am.Statement");
    }

    private void reservedDerbyPreparedStatement() {
        classPreparedStatement.put("org.apache.derby.impl.jdbc.EmbedPreparedStatement");
        classPreparedStatement.put("org.apache.derby.client.am.PreparedStatement");
    }

    private void reservedDerbyCallableStatement() {
    }

    private void reservedDerbyResultSet() {
        classResultSet.put("org.apache.derby.impl.jdbc.EmbedResultSet");
        classResultSet.put("org.apache.derby.client.am.ResultSet");
    }

    private void reservedMssql() {
        reservedMssqlStatement();
        reservedMssqlPreparedStatement();
        reservedMssqlCallableStatement();
        reservedMssqlResultSet();
    }

    private void reservedMssqlStatement() {
        // Two unrelated driver packages share this group, so enabling it covers either driver.
        classStatement.put("net.sourceforge.jtds.jdbc.JtdsStatement");
        classStatement.put("com.microsoft.sqlserver.jdbc.SQLServerStatement");
    }

    private void reservedMssqlPreparedStatement() {
        classPreparedStatement.put("net.sourceforge.jtds.jdbc.JtdsPreparedStatement");
        classPreparedStatement.put("com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement");
    }

    private void reservedMssqlCallableStatement() {
    }

    private void reservedMssqlResultSet() {
        classResultSet.put("net.sourceforge.jtds.jdbc.JtdsResultSet");
        classResultSet.put("com.microsoft.sqlserver.jdbc.SQLServerResultSet");
    }

    private void reservedSybase() {
        reservedSybaseStatement();
        reservedSybasePreparedStatement();
        reservedSybaseCallableStatement();
        reservedSybaseResultSet();
    }

    private void reservedSybaseStatement() {
        // Both the jdbc2 and jdbc3 package variants are listed, so whichever one the application
        // has is included.
        classStatement.put("com.sybase.jdbc2.jdbc.SybStatement");
        classStatement.put("com.sybase.jdbc3.jdbc.SybStatement");
    }

    private void reservedSybasePreparedStatement() {
        classPreparedStatement.put("com.sybase.jdbc2.jdbc.SybPreparedStatement");
        classPreparedStatement.put("com.sybase.jdbc3.jdbc.SybPreparedStatement");
    }

    private void reservedSybaseCallableStatement() {
        classCallableStatement.put("com.sybase.jdbc2.jdbc.SybCallableStatement");
        classCallableStatement.put("com.sybase.jdbc3.jdbc.SybCallableStatement");
    }

    private void reservedSybaseResultSet() {
        classResultSet.put("com.sybase.jdbc2.jdbc.SybResultSet");
        classResultSet.put("com.sybase.jdbc3.jdbc.SybResultSet");
    }

    private void reservedSqlite() {
        reservedSqliteStatement();
        reservedSqlitePreparedStatement();
        reservedSqliteCallableStatement();
        reservedSqliteResultSet();
    }

    private void reservedSqliteStatement() {
        // All three non-empty buckets in this group take names from a single jdbc3 package.
        classStatement.put("org.sqlite.jdbc3.JDBC3Statement");
    }

    private void reservedSqlitePreparedStatement() {
        classPreparedStatement.put("org.sqlite.jdbc3.JDBC3PreparedStatement");
    }

    private void reservedSqliteCallableStatement() {
    }

    private void reservedSqliteResultSet() {
        classResultSet.put("org.sqlite.jdbc3.JDBC3ResultSet");
    }

    private void reservedVertica() {
        reservedVerticaStatement();
        reservedVerticaPreparedStatement();
        reservedVerticaCallableStatement();
        reservedVerticaResultSet();
    }

    private void reservedVerticaStatement() {
        classStatement.put("com.vertica.jdbc.common.SStatement");
    }

    private void reservedVerticaPreparedStatement() {
        classPreparedStatement.put("com.vertica.jdbc.common.SPreparedStatement");
    }

    private void reservedVerticaCallableStatement() {
        // This group puts a callable-statement name, so enable_reserved_sql_callablestatement does
        // add a class here.
        classCallableStatement.put("com.vertica.jdbc.common.SCallableStatement");
    }

    private void reservedVerticaResultSet() {
        // Only the SForwardResultSet name is listed for the result-set bucket of this group.
        classResultSet.put("com.vertica.jdbc.common.SForwardResultSet");
    }
}
