package aries.runtime.tracer.sql;

import aries.base.sql.CommitChecker;
import aries.base.sql.ConnectionObject;
import aries.runtime.wrap.StatementJWP;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Traces a JDBC Statement of a traced connection (the wrapper of {@link StatementJWP} used as is).
 */
public class DelegatedStatement extends StatementJWP {

    public DelegatedStatement(Statement stmt, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject) {
        init(stmt, connection, commitChecker, connectionObject);
    }
}
