package aries.base.sql;

import java.sql.ResultSet;
import java.sql.Statement;

public interface IResultSetJWP extends ResultSet {

    void init(ResultSet resultSet, Statement statement);
}
