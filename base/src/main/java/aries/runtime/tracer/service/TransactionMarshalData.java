package aries.runtime.tracer.service;

import aries.runtime.tracer.IncomingRemoteCallInfoStatus;

/**
 * 끝난 트랜잭션 하나의 요약 (raw data 6 TRANSACTION).
 * RawDataFromAgentObjectOfRuntimeModule.marshallTransaction 이 getter 순서대로 보낸다.
 */
public class TransactionMarshalData {
	private byte xType;
	private long endTime;
	public long elapsedTime;
	public int cpuTime;
	private int sysOid;
	private int serviceHash;
	public int sqlCount;
	public int sqlTime;
	public int externalCallCount;
	public int externalCallTime;
	public int fetchCount;
	public int fetchTime;
	public long txid;
	private byte[] ipaddr;
	private long wmonid;
	private int userHash;
	private byte[] guid;
	private int browserHash;
	public short errorTypeOrZero;
	private IncomingRemoteCallInfoStatus incomingRemoteCallInfo;
	private boolean ajaxCall;
	private long ajaxCallersTxid;
	private short ajaxIndex;
	public long asyncCallerIdOrN1 = -1;
	private int batchCount;
	private long batchTime;
	private int httpStatusCodeOrZero;

	public byte getXType() {
		return xType;
	}

	public void setXType(byte xType) {
		this.xType = xType;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public int getCpuTime() {
		return cpuTime;
	}

	public void setCpuTime(int cpuTime) {
		this.cpuTime = cpuTime;
	}

	public int getSysOid() {
		return sysOid;
	}

	public void setSysOid(int sysOid) {
		this.sysOid = sysOid;
	}

	public int getServiceHash() {
		return serviceHash;
	}

	public void setServiceHash(int serviceHash) {
		this.serviceHash = serviceHash;
	}

	public int getSqlCount() {
		return sqlCount;
	}

	public void setSqlCount(int sqlCount) {
		this.sqlCount = sqlCount;
	}

	public int getSqlTime() {
		return sqlTime;
	}

	public void setSqlTime(int sqlTime) {
		this.sqlTime = sqlTime;
	}

	public int getExternalCallCount() {
		return externalCallCount;
	}

	public void setExternalCallCount(int externalCallCount) {
		this.externalCallCount = externalCallCount;
	}

	public int getExternalCallTime() {
		return externalCallTime;
	}

	public void setExternalCallTime(int externalCallTime) {
		this.externalCallTime = externalCallTime;
	}

	public int getFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(int fetchCount) {
		this.fetchCount = fetchCount;
	}

	public int getFetchTime() {
		return fetchTime;
	}

	public void setFetchTime(int fetchTime) {
		this.fetchTime = fetchTime;
	}

	public long getTxid() {
		return txid;
	}

	public void setTxid(long txid) {
		this.txid = txid;
	}

	public byte[] getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(byte[] ipaddr) {
		this.ipaddr = ipaddr;
	}

	public long getWmonid() {
		return wmonid;
	}

	public void setWmonid(long wmonid) {
		this.wmonid = wmonid;
	}

	public int getUserHash() {
		return userHash;
	}

	public void setUserHash(int userHash) {
		this.userHash = userHash;
	}

	public byte[] getGuid() {
		return guid;
	}

	public void setGuid(byte[] guid) {
		this.guid = guid;
	}

	public int getBrowserHash() {
		return browserHash;
	}

	public void setBrowserHash(int browserHash) {
		this.browserHash = browserHash;
	}

	public short getErrorTypeOrZero() {
		return errorTypeOrZero;
	}

	public void setErrorType(short errorTypeOrZero) {
		this.errorTypeOrZero = errorTypeOrZero;
	}

	public IncomingRemoteCallInfoStatus getIncomingRemoteCallInfo() {
		return incomingRemoteCallInfo;
	}

	public void setIncomingInfo(IncomingRemoteCallInfoStatus incomingRemoteCallInfo) {
		this.incomingRemoteCallInfo = incomingRemoteCallInfo;
	}

	public boolean isAjaxCall() {
		return ajaxCall;
	}

	public long getAjaxCallersTxid() {
		return ajaxCallersTxid;
	}

	public short getAjaxIndex() {
		return ajaxIndex;
	}

	/**
	 * 브라우저의 ajax 호출로 들어온 트랜잭션임을 표시한다.
	 */
	public void setAjaxCall(long ajaxCallersTxid, short ajaxIndex) {
		this.ajaxCall = true;
		this.ajaxCallersTxid = ajaxCallersTxid;
		this.ajaxIndex = ajaxIndex;
	}

	public long getAsyncCallerIdOrN1() {
		return asyncCallerIdOrN1;
	}

	public void setAsyncCallerId(long asyncCallerId) {
		this.asyncCallerIdOrN1 = asyncCallerId;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}

	public long getBatchTime() {
		return batchTime;
	}

	public void setBatchTime(long batchTime) {
		this.batchTime = batchTime;
	}

	public int getHttpStatusCodeOrZero() {
		return httpStatusCodeOrZero;
	}

	public void setHttpStatusCodeOrZero(int httpStatusCodeOrZero) {
		this.httpStatusCodeOrZero = httpStatusCodeOrZero;
	}
}
