package aries.base.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;

public interface IPreparedStatementJWP extends PreparedStatement {

    void init(PreparedStatement pstmt, String sql, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject);
}
