/*
 * Tracks JDBC connections in the shared ConnectionTrace map, keyed by an int connection hash,
 * together with the thread hash codes that currently use each one. allocate resolves the key,
 * finds or creates a ConnectionObject, and registers the calling thread. deallocate unregisters
 * the thread and drops disabled objects that no thread holds. The count methods walk the same map,
 * and getActiveCount also checks each thread's status through ActiveObjectMeter. getDbSessionId
 * runs a per-database SQL from configuration and stops trying after its first failure.
 */
package aries.runtime.tracer.sql;

import aries.base.config.Config;
import aries.base.log.Logger;
import aries.base.sql.ConnectionObject;
import aries.base.sql.ConnectionTrace;
import aries.base.sql.IConnectionObjectTrace;
import aries.core.ActiveServiceStatusCodeDef;
import aries.runtime.recorder.db.ConnectionCounter;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.util.RuntimeConstants;
import aries.util.IntEnumeration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

final public class ConnectionObjectTraceImpl implements IConnectionObjectTrace {
	/**
	 * Looks up a thread's ActiveObject by the same thread hash code that allocate stores in
	 * threadKeys.
	 */
	private static final ActiveObjectMeter activeObjectMeter=ActiveObjectMeter.getInstance();
	
	/**
	 * <b>Descriptions : </b>
	 * <li>추적 중인 connection 개수
	 * @return
	 */
	public int getTotalCount(){
		// Counts every entry in the trace, including connections that no thread currently holds.
		return  ConnectionTrace.size();
	}
	
	/**
	 * <b>Descriptions : </b>
	 * <li>스레드에 할당되어 있는 connection 개수
	 * @return
	 */
	@Deprecated
	public int getAllocCount(){
		int allCount=0;
		Enumeration<?> connectionList = ConnectionTrace.elements();
		while(connectionList.hasMoreElements()) {
			ConnectionObject object = (ConnectionObject) connectionList.nextElement();
			// An object counts when at least one thread key is registered on it.
			if(object != null && object.threadKeys.isEmpty() !=true)// 사용중인 객체만 칼운트
				allCount++;
		}
		return allCount;
	}
	
	/**
	 * SQL 상태(53, 54, 56)의 스레드가 하나라도 있는 connection 개수
	 */
	public int getActiveCount() {
		int allCount=0;
		Enumeration<?>  connectionList = ConnectionTrace.elements();
		connectionLoop:
		while(connectionList.hasMoreElements()) {
			Object obj = connectionList.nextElement();
				// Non-null values that are Strings are skipped; only ConnectionObject entries are
				// inspected.
				if(obj != null && !(obj instanceof String)) {
					ConnectionObject connectionObject = (ConnectionObject) obj;
				IntEnumeration connectionObjectThreadKeyElements = connectionObject.threadKeys.elements();
				while(connectionObjectThreadKeyElements.hasMoreInt()){
				//threadKey에 대한 반복
					int threadKeyHashCode = connectionObjectThreadKeyElements.nextInt();
				// getOrNull gives null for a thread with no active object, and such a thread is
				// ignored.
				ActiveObject activeObject =  activeObjectMeter.getOrNull(threadKeyHashCode);
					if(activeObject != null) {
					switch (activeObject.activeServiceStatusCode) {
					case ActiveServiceStatusCodeDef.DB_PREPARING :
					case ActiveServiceStatusCodeDef.SQL_EXECUTING :
					case ActiveServiceStatusCodeDef.DB_RESULTSET_OPEN :
						allCount++;
						// The labelled continue moves to the next connection, so a connection
						// counts once even if, say, two of its threads are both SQL_EXECUTING.
						continue connectionLoop;

					default:
						break;
					}
				}
			}							
		}
	}
		return allCount;
	}
	
	/**
	 * <b>Descriptions : </b>
	 * <li>현재 쓰레드가 connectionObject를 Deallocate한다.
	 * @param connectionObject
	 */
	public void deallocate(ConnectionObject connectionObject) {
		deallocate(connectionObject, Thread.currentThread().hashCode());
	}
	
	/**
	 * <b>Descriptions : </b>
	 * <li>threadHashKey를 connectionObject에서 지우고, 비활성 객체에 남은 스레드가 없으면 추적에서 뺀다.
	 * @param connectionObject
	 * @param threadHashKey
	 */
	public void deallocate(ConnectionObject connectionObject, int threadHashKey) {

		connectionObject.threadKeys.remove(threadHashKey);

		// Enabled objects stay in the trace after their last thread leaves; only disabled ones are
		// removed.
		if (!connectionObject.enabled && connectionObject.threadKeys.isEmpty()) {
			ConnectionTrace.remove(connectionObject.internalConnectionHash);// map에서 지우고
		}
	}
	
	public void remove(ConnectionObject connectionObject, int threadHashKey) {
		// Unlike deallocate, this does not unregister threadHashKey; it removes the object only if
		// it is already disabled and has no threads.
		if (!connectionObject.enabled && connectionObject.threadKeys.isEmpty()) {
			ConnectionTrace.remove(connectionObject.internalConnectionHash);// map에서 지우고
		}
	}
	/**
	 * <b>Descriptions : </b>
	 * <li>현재 쓰레드에 connection을 할당한다.
	 * @param innerConnection
	 * @return
	 */
	public ConnectionObject allocate(Connection innerConnection) {
		return allocate(innerConnection, Thread.currentThread().hashCode());
	}
	
	/**
	 * <b>Descriptions : </b>
	 * <li>nativeSQL로 얻은 connection hash를 key로 ConnectionObject를 찾거나 만들고, 스레드를 등록한다.
	 * @param innerConnection
	 * @param threadHashKey
	 * @return
	 */
	public ConnectionObject allocate(Connection innerConnection, int threadHashKey) {
		boolean sherpaConnectionEnabled = false;
		int hashCode = 0;
		
		if(ConnectionTrace.enabled())
			try{
				String connectionHashCodeOrNull = innerConnection == null? null : innerConnection
						.nativeSQL("ARIES_CONNECTION_HASHCODE");
				// A reply that hashes to 0 or to RuntimeConstants.ARIES_CONNECTION_HASHCODE counts
				// as no answer, and the connection's own hashCode becomes the key. A reply of
				// "12345" instead gives key 12345 with sherpaConnectionEnabled true.
				int connectionHashCode = connectionHashCodeOrNull == null ? 0 : connectionHashCodeOrNull	.hashCode();
				if(connectionHashCode != 0  && connectionHashCode != RuntimeConstants.ARIES_CONNECTION_HASHCODE){// 0 or ARIES_CONNECTION_DEFAULT
					// A reply that is not a decimal int makes parseInt throw; the Throwable catch
					// logs it and hashCode stays 0.
					hashCode = Integer.parseInt(connectionHashCodeOrNull);
					sherpaConnectionEnabled = true;
				}else{
					hashCode = innerConnection == null ? 0 : innerConnection.hashCode();
				}
			}catch(UnsupportedOperationException exception) {
				Logger.info("B010", String.format("%s(%s):%s", "ARIES_CONNECTION_HASHCODE", innerConnection.getClass(), exception));
				Logger.info("B010", exception);
				// Turns tracing off for all later calls, which then take the plain hashCode
				// branch.
				ConnectionTrace.setEnabled(false);
			}catch(Throwable exception){
				Logger.debug("B010", String.format("%s(%s):%s", "ARIES_CONNECTION_HASHCODE", innerConnection.getClass(), exception));
				Logger.debug("B010", exception);
			}
		else
			hashCode = innerConnection == null ? 0 : innerConnection.hashCode();
		
		ConnectionObject connectionObject =  (ConnectionObject)ConnectionTrace.get(hashCode);
		// A missing entry or one with startTime 0 is replaced. The new object is stored, with its
		// class name, only if its enabled flag is set; otherwise the caller receives an untracked
		// object.
		if(connectionObject==null ||connectionObject.startTime==0) {
			connectionObject = new ConnectionObject(sherpaConnectionEnabled, hashCode, System.currentTimeMillis());
			if(connectionObject.enabled) {
				connectionObject.className = getConnectionClassNameOrNull(innerConnection);
				ConnectionTrace.put(hashCode, connectionObject);
			}
		}

		// The thread key is added only while fewer than 100 keys are registered; past that,
		// short-circuit evaluation skips the put.
		if(connectionObject.threadKeys.size() <100 && connectionObject.threadKeys.put(threadHashKey) == 0 
				&& connectionObject.threadKeys.size() > 1){
		}
		return connectionObject;
	}
	/**
	 * 설정된 db_session_sql로 DB 세션 ID를 조회한다. 조회할 수 없으면 -1.
	 * 한 번 실패하면 이후에는 조회하지 않는다.
	 * @param innerConnection
	 * @param className
	 * @return
	 */
	public long getDbSessionId(Connection innerConnection, String className) {
		// errorOnGetSid is per instance; after one failure every later call returns -1 without
		// querying.
		if (className == null || errorOnGetSid) {
			return -1;
		}
		
		// The config key is the database name derived from the class name, lowercased; if that
		// derivation is empty, the raw class name is used as is.
		String connectionName = ConnectionCounter.convertClassNameToDatabaseName(className)
				.toLowerCase();
		connectionName = (connectionName.length() > 0) ? connectionName : className;
		String sql = (String) Config.db_session_sql.get(connectionName);
		
		if (sql == null || sql.length() == 0){
			return -1;
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = innerConnection.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// The session id is the first column of the first row, read as a long.
				return rs.getLong(1);
			} else {
				return -1;
			}
		} catch (Throwable e) {
			errorOnGetSid = true;
			Logger.info("B010", className);
			Logger.info("B010", e);
			return -1;
		} finally {
			// Both close helpers skip null and ignore SQLException, so cleanup cannot replace the
			// returned value.
			close(rs);
			close(pstmt);
		}
	}
	
	private void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		
		try {
			rs.close();
		} catch (SQLException e) {
			// 닫기 실패는 무시한다.
		}
	}
	
	private void close(PreparedStatement preparedStatement) {
		if (preparedStatement == null) {
			return;
		}
		
		try {
			preparedStatement.close();
		} catch (SQLException e) {
			// 닫기 실패는 무시한다.
		}
	}
	private static final String ARIES_CONNECTION_CLASSNAME = "ARIES_CONNECTION_CLASSNAME";
	/**
	 * Compared against the nativeSQL reply's hash to detect a driver that returned the marker
	 * unchanged.
	 */
	private static final int ARIES_CONNECTION_CLASSNAME_HASHCODE = ARIES_CONNECTION_CLASSNAME.hashCode();
	private boolean errorOnGetSid = false;
	/**
	 * nativeSQL로 connection 클래스 이름을 얻는다. 드라이버가 그대로 돌려주거나 실패하면 null.
	 * @param innerConnection
	 * @return
	 */
	private String getConnectionClassNameOrNull(Connection innerConnection) {
		if(innerConnection == null) return null;
		try{
			String connectionClassNameOrNull = innerConnection
					.nativeSQL(ARIES_CONNECTION_CLASSNAME);
			int connectionHashCode = connectionClassNameOrNull == null ? 0 : connectionClassNameOrNull	.hashCode();
			// A reply whose hash is 0 or equals the marker's hash is treated as no class name.
			if(connectionHashCode == 0  || connectionHashCode == ARIES_CONNECTION_CLASSNAME_HASHCODE){// 0 or ARIES_CONNECTION_DEFAULT
				return null;
			}else{
				return connectionClassNameOrNull;
			}
		}catch(Exception exception){
			Logger.info("B010", exception);
		}
		return null;
	}
}
