/*
 * Traces obtaining JDBC connections from a DataSource. The getConnection overloads mark the active
 * object as connecting, fetch the connection and ask checkConnection whether to return it raw or
 * wrapped by WrapperFactory, then mark it connected even on failure. A failure adds a profile
 * entry and raises error 1015 before being rethrown. The debug helpers log stack traces for
 * connections opened or closed outside tracing when their options are on.
 */
package aries.runtime.tracer;

import aries.base.StrictAssociateBaseConfigValue;
import aries.base.ThreadStack;
import aries.base.WrapperFactory;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.sql.IConnectionJWP;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.jdbc.ConnectionWrapperMap;
import aries.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public final class JdbcConnectionTrace {

  private static final String HASH_GET_DATASOURCE = "GET-CONNECTION DataSource.getConnection";
  private static final String HASH_GET_CONNECTION = "GET-CONNECTION ";

  private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

  /**
   * Returns true when the connection should be used unwrapped: the active object ignores JDBC
   * tracing, the connection is null, it already implements IConnectionJWP, or the current thread
   * already has a ConnectionWrapperMap entry. Otherwise debugConnectionOpen decides.
   */
  public boolean checkConnection(ActiveObject activeObject, Connection connection, String identifyName) {
    if(JDBCTraceIgnored(activeObject)) {
      return true;
    }
    if(connection == null) {
      checkConnection(activeObject, identifyName);
      return true;
    }
    do {
      if(connection instanceof IConnectionJWP) {
        break;
      }
      if(ConnectionWrapperMap.get(Thread.currentThread().hashCode()) != null) {
        break;
      }
      return debugConnectionOpen(activeObject, connection);
    }
    while(false);
    return true;
  }

  private void checkConnection(ActiveObject activeObject, String identifyName) {
    if(activeObject == null) {
      return;
    }
    if(StrictAssociateConfigValue.isProfileIgnoreConnection()){
      return;
    }
    // Any pending db message is popped first; with name "ds1" the entry reads "GET-CONNECTION
    // [ds1] : null connection returned".
    popRemainProfile(activeObject, identifyName);
    StringBuilder sb = new StringBuilder();
    sb.append(HASH_GET_CONNECTION);

    if (identifyName != null){
      sb.append('[');
      sb.append(identifyName);
      sb.append(']');
    }
    sb.append(" : null connection returned");
    ProfileUtil.addProfile(activeObject, sb.toString());
  }

  /**
   * Stamps the pending message with the name (or an empty string) and the time elapsed since its
   * stime, pops it, and clears the field so it cannot be popped twice.
   */
  private void popRemainProfile(ActiveObject activeObject, String identifyName) {
    if(activeObject.dbMessage != null) {
      activeObject.dbMessage.message = identifyName != null ? identifyName : "";
      activeObject.dbMessage.time = ProfileUtil.calculateStartTime(activeObject.startTime) - activeObject.dbMessage.stime;
      activeObject.popProfile(activeObject.dbMessage);
      activeObject.dbMessage = null;
    }
  }

  private boolean JDBCTraceIgnored(ActiveObject activeObject) {
    return activeObject != null && activeObject.ignoreJdbcTrace;
  }

  /**
   * Returns false, meaning wrap, when there is an active object or non-servlet JDBC tracing is on.
   * Only when neither holds does it log the debug stack and leave the connection unwrapped.
   */
  private boolean debugConnectionOpen(ActiveObject activeObject, Connection connection) {
    if(activeObject != null || StrictAssociateConfigValue.enableNonServletThreadJdbcTrace()) {
      return false;
    }
    debugConnectionOpen(connection);
    return true;
  }

  public void debugConnectionOpen(Connection connection) {
    if(!StrictAssociateConfigValue.isDebugConnectionOpen()) {
      return;
    }
    // The stack text is cut just past the line holding "Throwable", so the log starts at the
    // caller frames. With a null connection the full trace is logged without the class-name
    // prefix.
    Throwable thr = new Throwable();
    String msg = StringUtils.getStackTrace(thr);
    int limit = msg.indexOf("Throwable");
    limit = msg.indexOf("\n", limit);
    if (connection != null) {
      msg = "Original: " + connection.getClass().getName() + msg.substring(limit);
    }
    Logger.info("B001", "[ConnectionOpen(NOT TRACE)] " + msg);
  }

  public void debugConnectionClose() {
    if(!ConfigCache.getBoolean("debug_connection_close")) {
      return;
    }
    Logger.info("B027", "[ConnectionClose(NOT TRACE)]" + "\n" + ThreadStack.getStackTraceToString(Thread.currentThread(), 6));
  }

  private Connection getConnection(ActiveObject activeObject, Connection connection, String identifyName) {
    if(checkConnection(activeObject, connection, identifyName)) {
      return connection;
    }
    return WrapperFactory.getConnection(connection, true, identifyName);
  }

  public Connection getConnection(DataSource ds, String identifyName) throws SQLException {
    if(!StrictAssociateBaseConfigValue.enableSqlTrace()) {
      return ds.getConnection();
    }

    // The active object returned here feeds every helper below, all of which accept null.
    ActiveObject activeObject = activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTING);
    try {
      return getConnection(activeObject, ds.getConnection(), identifyName);
    } catch(SQLException e) {
      occurException(activeObject, identifyName, e);
      throw e;
    } catch(RuntimeException e) {
      occurException(activeObject, identifyName, e);
      throw e;
    } finally {
      activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTED);
    }
  }

  public Connection getConnection(DataSource ds, String user, String pass, String identifyName) throws SQLException {
    if(!StrictAssociateBaseConfigValue.enableSqlTrace()) {
      return ds.getConnection(user, pass);
    }

    ActiveObject activeObject = activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTING);

    try {
      // With a user, the name becomes, for example, "ds1;scott", while error reporting still uses
      // the plain identifyName.
      String name = user != null ? identifyName + ";" + user : identifyName;
      return getConnection(activeObject, ds.getConnection(user, pass), name);
    } catch(SQLException e) {
      occurException(activeObject, identifyName, e);
      throw e;
    } catch(RuntimeException e) {
      occurException(activeObject, identifyName, e);
      throw e;
    } finally {
      activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTED);
    }
  }

  /**
   * Unless connection profiling is ignored, records "GET-CONNECTION
   * DataSource.getConnection[name]", then raises error code 1015 carrying the exception message.
   */
  private void occurException(ActiveObject activeObject, String identifyName, Exception e) {
    if(!StrictAssociateConfigValue.isProfileIgnoreConnection()) {
      ProfileUtil.addProfile(activeObject, HASH_GET_DATASOURCE + "[" + identifyName + "]");
    }
    ActiveObjectErrorRaiser.raise(activeObject, (short) 1015, e.getMessage(), false);
  }

}
