/*
 * Turns callbacks from wrapped JDBC connections into profile entries on the thread's active
 * object. These cover open and close messages, commit, rollback and auto-commit markers, illegal
 * cross-transaction access and uncommitted-close errors. It also drives leak tracking through
 * LeakCheckObject, can roll back or close connections left open, and forwards DataSource lookups
 * to a JdbcConnectionTrace. Most callbacks return early when JDBC tracing is ignored, the meter
 * reports the active object dead, or a config switch is off.
 */
package aries.runtime.tracer.impl;

import aries.base.ErrorSender;
import aries.base.ThreadStack;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.profile.ProfileSQL;
import aries.base.profile.ProfileSQLConnection;
import aries.base.sql.CommitChecker;
import aries.base.sql.IConnectionJWP;
import aries.base.sql.LeakCheckObject;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiDbMessage;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.JdbcConnectionTrace;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.jdbc.ConnectionWrapperMap;
import aries.util.HashUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ProfileSQLConnectionImpl extends ProfileSQLSuper implements ProfileSQLConnection {
  
  private final JdbcConnectionTrace connectionTrace = new JdbcConnectionTrace();
  
  public void connectionOpen(Object id, Object obj, Object message) {

    if(isIgnoreJdbcTrace() || activeObjectMeter.isDead()) {
      return;
    }
    
    // Setting DB_CONNECTED first yields the active object that the message and leak steps use; the
    // debug log runs last.
    ActiveObject activeObject = activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTED);
    dbMessageProcess(id, obj, message, activeObject);
    connectionLeakTrace(id, obj, activeObject);
    debugConnectionOpen(id);
  }

  private void connectionLeakTrace(Object id, Object obj, ActiveObject activeObject) {
    // A leak check object is created only when no obj was passed in and leak tracing is on. Any
    // failure is logged and swallowed so the open callback still completes.
    if(obj != null || !Config.enable_connection_leak_trace) {
      return;
    }
    try {
      LeakCheckObject leak = createLeakCheckObjectOrNull(id, (short) 1004, activeObject);
      if (leak != null) {
        if (Config.enable_connection_fullstack_trace) {
          leak.keepThreadStack();
        }
      }
    } catch (Throwable throwable) {
      Logger.info("B010", throwable);
    }
  }

  private void dbMessageProcess(Object id, Object obj, Object message, ActiveObject activeObject) {
    if(!Config.collect_db_open_close_message) {
      return;
    }
    if(StrictAssociateConfigValue.isProfileIgnoreConnection()) {
      return;
    }
    if(!(message instanceof PiDbMessage)) {
      return;
    }
    PiDbMessage current = (PiDbMessage) message;
    // Elapsed time is measured from the message's stime. With no pending db message the entry is
    // added; otherwise the pending field is cleared and this message is popped instead.
    current.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, current.stime);
    if (activeObject.dbMessage == null) {
      activeObject.addProfile(current);
    } else {
      activeObject.dbMessage = null;
      activeObject.popProfile(current);
    }
  }

  private void debugConnectionOpen(Object id) {
    if(StrictAssociateConfigValue.isDebugConnectionOpen() && id instanceof IConnectionJWP) {
      Connection conn = ((IConnectionJWP)id).getOriginalConnection();
      connectionTrace.debugConnectionOpen(conn);
    }
  }
  
  public void connectionClose(Object id, String message, Object obj) {
    if (isIgnoreJdbcTrace()) {
      return;
    }
    // The leak object is closed before the dead and ignore checks, so leak tracking ends even when
    // no close profile is written; a non-LeakCheckObject obj throws ClassCastException.
    if(obj != null && Config.enable_connection_leak_trace) {
      LeakCheckObject leak = (LeakCheckObject)obj;
      leak.close();
    }
    if(activeObjectMeter.isDead() || StrictAssociateConfigValue.isProfileIgnoreConnection()) {
      return;
    }
    
    if(!Config.collect_db_open_close_message) {
      return;
    }
    
    ActiveObject activeObject = activeObjectMeter.setStatusCode(ActiveServiceStatusCodeDef.DB_CONNECTION_CLOSED);
    activeObject.addProfile(
      measureProfileDbMessage(activeObject,
      createProfileDbMessage(activeObject, message, id)));
  }

  /**
   * Builds a type-2 message stamped with start and CPU time. For a wrapped connection, the text
   * becomes the underlying connection's toString cut at its last '@' plus " = " and its hashCode:
   * "MyConn@1a2b" with hash 42 gives "MyConn = 42". Unwrapped with an empty message, the
   * connection registered for the thread hash is used instead.
   */
  private PiDbMessage createProfileDbMessage(ActiveObject activeObject, String message, Object id) {      
    PiDbMessage dbm = new PiDbMessage((byte) 2, ProfileUtil.calculateStartTime(activeObject.startTime),
        ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu), message);
      
    if(id instanceof IConnectionJWP) {
      IConnectionJWP wrappedConnection = (IConnectionJWP)id;
      Connection id1 = wrappedConnection.getOriginalConnection();
      dbm.message = createProfileDbMessage(createConnectionMessage(message, id1), id1);
      return dbm;
    }
    if(message == null || message.isEmpty()) {
      ConnectionWrapperMap.ID idObj = ConnectionWrapperMap.get(activeObject.threadHash);
      if(idObj != null) {
        Connection id1 = idObj.connectionWrapper.connection;
        dbm.message = createProfileDbMessage(createConnectionMessage(message, id1), id1);
      }
    }
    return dbm;
  }
  
  /**
   * A null connection leaves the message unchanged.
   */
  private String createProfileDbMessage(String message, Connection id1) {
    if(id1 != null) {
      message += " = " + id1.hashCode();
    }
    return message;
  }
  
  private PiDbMessage measureProfileDbMessage(ActiveObject activeObject, PiDbMessage dbm) {
    dbm.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, dbm.stime);
    return dbm;
  }
  
  /**
   * Any exception from the connection's toString is logged at debug level, and the given message
   * is used instead.
   */
  private String createConnectionMessage(String message, Connection id1) {
    try {
      return tryToMakeConnectionMessage(message, id1);
    } catch(Exception e) {
      Logger.debug("I001", e);
      return message;
    }
  }
  
  private String tryToMakeConnectionMessage(String message, Connection id1) {
    if(id1 != null) {
      String text = id1.toString();
      if(text == null) {
        return message;
      }
      // Requiring index > 0 leaves text that starts with '@' or has none whole.
      int index = text.lastIndexOf("@");
      if(index > 0) {
        // Oracle thin URLs are kept whole since their '@' is part of the address
        if(!text.startsWith("jdbc:oracle:thin:@")) {
          text = text.substring(0, index);
        }
      }
      return text;
    }
    return message;
  }
  
  /**
   * Returns true only when the active object is dead; otherwise it records the attempt with
   * dbSessionId reset to -1 and returns false. The error text names the SQL and, when obj is
   * given, both txids and the stack of the creating transaction.
   */
  public boolean checkBefore(byte type, Object obj, CommitChecker checker) {
    if(activeObjectMeter.isDead()) {
      return true;
    }

    ActiveObject activeObject = activeObjectMeter.getOrNull();
    activeObject.jdbc.dbSessionId = -1;
    activeObject.addProfile(new PiDbMessage(type, ProfileUtil.calculateStartTime(activeObject.startTime)));
    
    StringBuilder sb = new StringBuilder();
    sb.append("DB Connection ILLEGAL ACCESS Attempted");
    sb.append("\nRELATED SQL : ").append(checker.getSql());
    if(obj != null) {
      sb.append("\n");
      sb.append("\n txid[").append(activeObject.txid).append("] ATTEMPTED TO ACCESS CONNECTION");
      sb.append(" WHICH WAS CREATED BY: txid[").append(((LeakCheckObject)obj).txid).append("]");
      sb.append(ThreadStack.toString(((LeakCheckObject)obj).stack));
    }
    ActiveObjectErrorRaiser.addProfileError(activeObject, sb.toString(), (short) 1017);
    return false;
  }
  
  public void setAutoCommit(boolean autoCommit) {
    addProfile((byte) 5, 0L);
  }
  
  public void commit(long sessionId) {
    addProfile((byte) 3, sessionId);
  }
  
  public void rollback(long sessionId) {
    addProfile((byte) 4, sessionId);
  }
  
  /**
   * Shared by setAutoCommit (type 5, session 0), commit (3) and rollback (4); nothing is recorded
   * when transaction collection is off or the thread has no active object.
   */
  private void addProfile(byte type, long sessionId) {
    if(!Config.collect_db_transaction_message) {
      return;
    }
    
    ActiveObject activeObject = activeObjectMeter.getOrNull();
    if(activeObject != null) {
      activeObject.addProfile(createDbMessage(type, activeObject, sessionId));
    }
  }

  private PiDbMessage createDbMessage(byte type, ActiveObject activeObject, long sessionId) {
    return new PiDbMessage(type, ProfileUtil.calculateStartTime(activeObject.startTime),
        ProfileUtil.calculateProfileDBCpuTime(activeObject.startCpu), sessionId);
  }
  
  /**
   * Each step logs its own failure, so auto-commit is restored even when the rollback throws.
   */
  public void rollbackUncommitedClose(Connection conn) {
    
    if(!StrictAssociateConfigValue.isRollbackUncommitedClose()) {
      return;
    }
    
    if(conn == null) {
      return;
    }
    
    try {
      conn.rollback();
    } catch(Exception e) {
      Logger.info("B010", e);
    }

    try {
      conn.setAutoCommit(true);
    } catch(Exception e) {
      Logger.info("B010", e);
    }

  }

  public void rollbackUncommitedError(Object obj, CommitChecker checker, long sessionId) {
    if(StrictAssociateConfigValue.isIgnoreRollbackUncommitedError()) {
      return;
    }
    if(activeObjectMeter.isDead()) {
      return;
    }
    
    // Adds a type-7 marker, then raises error 1016 showing the session id only when it is
    // non-zero, plus the creating stack when obj is a LeakCheckObject and the last SQL.
    ProfileSQL.addProfile((byte) 7, null, sessionId);

    StringBuilder sb = new StringBuilder();
    sb.append("\nCONNECTION ").append(sessionId == 0 ? "" : "(SessionId : " + sessionId + ")").append(" created ");
    if(obj instanceof LeakCheckObject) {
      sb.append("\n");
      sb.append(ThreadStack.toString(((LeakCheckObject)obj).stack));
    }
    sb.append("\nLAST EXECUTED SQL: ").append(checker.getSql());
    sb.append("\n\nCONNECTION closed:\n");
    sb.append("JDBC Transaction NOT Commit/Rollback");
    ActiveObjectErrorRaiser.addProfileError(activeObjectMeter.getOrNull(), sb.toString(), (short) 1016);
  }

  /**
   * Returns true only when auto-close is on, the connection is non-null and close() completes; a
   * failing close is logged and reported as false.
   */
  public boolean autoConnectionClose(Connection wrappedConn) {
    
    if(!StrictAssociateConfigValue.autoCloseForConnection()) {
      return false;
    }
    
    if(wrappedConn == null) {
      return false;
    }
    
    try {
      wrappedConn.close();
    } catch(Exception e) {
      Logger.info("B010", e);
      return false;
    }
    return true;
  }

  public void checkConnectionUnclosed(Object obj) {
    
    if(!StrictAssociateConfigValue.checkUnclosedConnection()) {
      return;
    }
    
    if (!(obj instanceof LeakCheckObject))
      return;

    LeakCheckObject leak = (LeakCheckObject) obj;

    try {
      // eHash stays 0 unless full stack tracing is on; then the stack text is hashed and
      // registered with AgentText under that hash before the 1004 error is queued and the leak
      // object closed.
      int eHash = 0;
      if (Config.enable_connection_fullstack_trace) {
        String message = ThreadStack.toString(leak.stack);
        eHash = HashUtil.hash(message);
        AgentText.addError(eHash, message);
      }          
      ErrorSender.enqueueSending((short) 1004, eHash, leak.txid, leak.serviceHash);
      leak.close();
    } catch(Exception e) {
      Logger.info("B010", e);
    }
  }

  /**
   * Status codes, wrapping and error reporting for lookups are all handled inside
   * JdbcConnectionTrace.
   */
  public Connection getConnection(DataSource ds, String identifyName) throws SQLException {
    return connectionTrace.getConnection(ds, identifyName);
  }

  public Connection getConnection(DataSource ds, String id, String pass, String identifyName) throws SQLException {
    return connectionTrace.getConnection(ds, id, pass, identifyName);
  }
}
