package aries.runtime.tracer.sql;

import aries.runtime.wrap.ResultSetJWP;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Traces the fetch of a JDBC ResultSet of a traced statement (the wrapper of {@link ResultSetJWP} used as is).
 */
public class DelegatedResultSet extends ResultSetJWP {

    public DelegatedResultSet(ResultSet rs, Statement statement) {
        init(rs, statement);
    }
}
