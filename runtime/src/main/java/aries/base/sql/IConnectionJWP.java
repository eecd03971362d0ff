package aries.base.sql;

import aries.lang.profile.PiDbMessage;

import java.sql.Connection;

public interface IConnectionJWP extends Connection {

    void init(Connection connection, boolean alias, String name, PiDbMessage dbMessage);

    Connection getOriginalConnection();

    /** The connection goes back to its pool without a close: ends its tracing. */
    void unwrapJWP();
}
