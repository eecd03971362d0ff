package aries.base.sql;

import java.sql.Connection;
import java.sql.Statement;

public interface IStatementJWP extends Statement {

    void init(Statement statement, Connection connection, CommitChecker commitChecker, ConnectionObject connectionObject);
}
