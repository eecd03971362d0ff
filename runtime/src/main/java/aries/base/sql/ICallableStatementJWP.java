package aries.base.sql;

import java.sql.CallableStatement;
import java.sql.Connection;

public interface ICallableStatementJWP extends CallableStatement {

    void init(CallableStatement cstmt, String sql, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject);
}
