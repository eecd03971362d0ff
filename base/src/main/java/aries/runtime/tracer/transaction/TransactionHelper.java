/*
 * Tracks the lifecycle of one traced transaction through a single shared helper. At start,
 * createActiveObject builds the ActiveObject and binds it to an InternalContext when one is
 * supplied. The guid, RMI, topology, profile and adapter methods then fill that object. At the
 * end, the sendXViewPoint overloads copy it into a TransactionMarshalData, pass it to the adapters
 * and CicsBridge, and hand it to TransactionSender. releaseActiveService removes the
 * ProfileRmiImpl and ProfileExternalCallImpl thread locals, so the RMI send path, which reads
 * those values on the same thread, belongs before it.
 */
package aries.runtime.tracer.transaction;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.PlatformObjectCounter;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.PiMethod;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.StrictAssociateConfigValue;
import aries.runtime.cics.CicsBridge;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ConstraintOptions;
import aries.runtime.tracer.IncomingRemoteCallInfoStatus;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.impl.ProfileExternalCallImpl;
import aries.runtime.tracer.impl.ProfileRmiImpl;
import aries.runtime.tracer.service.FrontEndProcessor;
import aries.runtime.tracer.service.HttpRequestResolver;
import aries.runtime.tracer.service.HttpResponseResolver;
import aries.runtime.tracer.service.ThrowableStrategy;
import aries.runtime.tracer.service.TransactionContext;
import aries.runtime.tracer.service.TransactionMarshalData;
import aries.runtime.tracer.service.TransactionSender;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;
import aries.runtime.tracer.wrapper.XViewPointRecordWrapper;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.IpUtil;

/**
 * Keeps no per-transaction state of its own; every method works on the ActiveObject or marshal
 * data passed in, or on config values and thread locals.
 */
public class TransactionHelper {
	/**
	 * Built eagerly when the class loads, so getInstance needs no locking and always returns the
	 * same object.
	 */
	private static final TransactionHelper INSTANCE = new TransactionHelper();
	private final HttpRequestResolver httpRequestResolver;
	private final FrontEndProcessor frontEndProcessor;

	private TransactionHelper() {
		httpRequestResolver = HttpRequestResolver.getInstance();
		frontEndProcessor = FrontEndProcessor.getInstance();
	}

	public static TransactionHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * 트랜잭션이 발생하기 시작할때 호출된다.
	 */
	ActiveObject createActiveObject(TransactionContext context) {
		// The profile buffer size comes from Config.profile_max_size at the moment the transaction
		// starts, so a later config change affects only new transactions.
		final ActiveObject activeObject = new ActiveObject(Config.profile_max_size);

		// When the context carries an InternalContext, the new ActiveObject and the current thread
		// are stored back into it, so later code holding that context reaches the same
		// transaction.
		if (context.getInternalContext() instanceof InternalContext) {
			final InternalContext internalContext = (InternalContext) context.getInternalContext();

			internalContext.activeObject = activeObject;
			internalContext.thread = Thread.currentThread();

			// A value of -1 means unset. For example, callee 42 makes txid 42, while -1 leaves
			// whatever txid the ActiveObject constructor assigned.
			if (internalContext.callee != -1) {
				activeObject.txid = internalContext.callee;
			}

			// The caller id is copied only when it is set. createTransactionMarshalData later
			// forwards it as the async caller id unless it is -1 or 0.
			if (internalContext.caller != -1) {
				activeObject.asyncCallerIdOrN1 = internalContext.caller;
			}
		} else {
			// Without an InternalContext, a fresh id is drawn from IdGen.
			activeObject.txid = IdGen.nextLong();
		}
		activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;

		activeObject.ipaddr = null;

		activeObject.thread = Thread.currentThread();
		// The hash is taken once at start so later steps need not recompute it from the thread.
		activeObject.threadHash = activeObject.thread.hashCode();
		// CPU time, wall time and the elapsed-time mark are all captured together, so measurements
		// taken at the end share the same starting point.
		activeObject.startCpu = ProfileUtil.getCurrentThreadCpuTime();
		activeObject.startTime = System.currentTimeMillis();
		activeObject.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();

		return activeObject;
	}

	/**
	 * 개별 요청에 대해서 txid 로부터 고유한 아이디를 부여할 수 있다.
	 */
	void enableGuidFromTxid(ActiveObject activeObject) {
		// When enabled, the guid is the decimal text of txid, limited by guidMaxLength. For
		// example, txid 123456789 gives guid "123456789", which is also written into the profile.
		if (Config.enable_guid_from_txid) {
			activeObject.guid = ConstraintOptions.guidMaxLength(String.valueOf(activeObject.txid));

			ProfileUtil.addProfile(activeObject, "SET GUID=" + activeObject.guid);
		}
	}

	/**
	 * RMI 호출을 받는 경우에 대해서 설정 값을 확인하여 guid를 설정할 수 있다.
	 *
	 * RMI Context 정보가 있는 경우에, trace_rmi 설정 값을 가져와서 동작한다.
	 * enable_guid_from_rmi 설정 값이 yes 인 경우에 guid 값을 설정한다.
	 */
	void traceRmi(ActiveObject activeObject) {
		if (!Config.trace_rmi) {
			return;
		}

		// The guid is read from a ProfileRmiImpl thread local; null means this thread is not
		// serving an RMI call, so nothing is changed.
		final String remoteGuid = ProfileRmiImpl.ACTIVE_GUID.get();

		if (remoteGuid != null) {
			activeObject.rmiRemoteCall = true;

			// The marker value "only_link_mode" flags the call as RMI and may record topology, but
			// it is never copied in as a guid.
			if (Config.enable_guid_from_rmi && !"only_link_mode".equals(remoteGuid)) {
				activeObject.guid = ConstraintOptions.guidMaxLength(remoteGuid);
				ProfileUtil.addProfile(activeObject, "SET GUID(from RMI)=" + activeObject.guid);
			}

			// Runs whether or not the guid was replaced, as long as a remote guid was present.
			fillTopologyIncomingForRmi(activeObject);
		}
	}

	private void fillTopologyIncomingForRmi(ActiveObject activeObject) {
		// The domain and agent ids are read from thread locals and narrowed to short and int for
		// the incoming fields.
		if (Config.topology_mode && activeObject != null) {
			activeObject.incomingType = IncomingOutgoing.INCOMING;
			activeObject.incomingKey = ProfileRmiImpl.ACTIVE_OUT_GOING_KEY.get();
			activeObject.incomingSid = ProfileRmiImpl.ACTIVE_DOMAIN_ID.get().shortValue();
			activeObject.incomingAgentId = ProfileRmiImpl.ACTIVE_AGENT_ID.get().intValue();
		}
	}

	/**
	 * Adapter failures are logged and swallowed, so a failing custom adapter cannot stop the
	 * transaction from starting.
	 */
	void serviceAdapterStart(String fullDescriptor, Parameter parameter, ActiveObject activeObject) {
		try {
			ProfileAdapter.getService().start(fullDescriptor, new ParameterWrapper(parameter),
					new ActiveObjectWrapper(activeObject));
		} catch (final Throwable adapterThrowable) {
			Logger.info("B009", adapterThrowable, 10);
		}
	}

	String serviceNameAdapterGetServiceName(String fullDescriptor, Parameter parameter) {
		try {
			// A null parameter is passed to the adapter as null rather than wrapped.
			return ProfileAdapter.getServiceName().getServiceName(fullDescriptor,
					parameter != null ? new ParameterWrapper(parameter) : null);
		} catch (final Throwable adapterThrowable) {
			Logger.info("B009", adapterThrowable, 10);
			// On any adapter failure, the descriptor itself becomes the service name.
			return fullDescriptor;
		}
	}

	/**
	 * 실제 사용하는 Thread 객체의 이름과 아이디를 Profile 정보에 표시한다.
	 */
	void addProfileForCurrentThread(ActiveObject activeObject) {
		// This entry is skipped for transactions whose SQL tracing was turned off by
		// checkIgnoreJdbcTraceUrl.
		if (!activeObject.ignoreJdbcTrace) {
			if (activeObject.thread != null) {
				final StringBuilder sb = new StringBuilder();
				sb.append("[Current Thread] ").append(activeObject.thread.getName());

				// Only the id part is guarded; if it throws, the entry still keeps the thread
				// name.
				try {
					sb.append(" [").append(activeObject.thread.getId()).append("]");
				} catch (final Exception e2) {
				}

				ProfileUtil.addProfile(activeObject, sb.toString());
			}
		}
	}

	/**
	 * 설정된 서비스 해시에 대해서 SQL Profile Data 처리가 되지 않도록 설정할 수 있다.
	 */
	void checkIgnoreJdbcTraceUrl(ActiveObject activeObject) {
		// Depends on serviceHash being set, so this runs after the service name and hash are
		// resolved.
		if (StrictAssociateConfigValue.ignoreSqlTraceServiceHash(activeObject.serviceHash)) {
			activeObject.ignoreJdbcTrace = true;
		}
	}

	/**
	 * threadProfileItem 객체를 만들어 Stack에 쌓는다.
	 */
	void pushThreadProfile(int profileType, ActiveObject activeObject) {
		// The new item is remembered in threadProfileItem so that popThreadProfile can close this
		// exact item with its time and pop it.
		final PiMethod piMethod = new PiMethod(profileType, 0, 0, true);
		activeObject.pushProfile(piMethod);

		activeObject.threadProfileItem = piMethod;
	}

	/**
	 * 트랜잭션 원이름을 Profile 정보에 추가 한다. 트랜잭션 이름이 변경되었을 때, 원이름 정보는 담고 있어야 하므로 추가하는 것이다.
	 */
	void addProfileOriginalTransactionName(ActiveObject activeObject, String originalTransactionName) {
		// Recorded only when collect_original_service_naming is on; the name goes in as a plain
		// profile line.
		if (Config.collect_original_service_naming) {
			ProfileUtil.addProfile(activeObject, originalTransactionName);
		}
	}

	/**
	 * 트랜잭션 이름 뒤에 +async 문자를 추가한다. 이미 포함된 경우에는 아무런 작업을 하지 않는다.
	 */
	String appendTransactionName(String transactionName, String append) {
		// Any name already containing "+async" is returned as is, so calling this repeatedly adds
		// the suffix only once.
		if (transactionName != null && transactionName.contains("+async")) {
			return transactionName;
		}

		// A null or empty name falls back to append, or to "" when append is null. For example,
		// (null, "svc") gives "svc+async", (null, null) gives "+async", and ("a", "b") gives
		// "a+async".
		if (transactionName == null || transactionName.isEmpty()) {
			transactionName = append != null ? append : "";
		}

		return transactionName + "+async";
	}

	/**
	 * HTTP 서비스 종료 시 어댑터에 종료 정보를 넘긴다.
	 */
	void serviceAdapterEnd(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			ActiveObject activeObject, Throwable t) {
		try {
			ProfileAdapter.getHttp().end(servletRequest, servletResponse, new ActiveObjectWrapper(activeObject), t);
		} catch (final Throwable adapterThrowable) {
			Logger.info("B009", adapterThrowable, 10);
		}
	}

	/**
	 * 주어진 xtype 으로 트랜잭션 데이터를 만들어 전송한다.
	 */
	TransactionMarshalData sendXViewPoint(byte xtype, ActiveObject activeObject, long endTime, long elapsed,
			int threadId) {
		// The agent id is read from ConfigCache on every send rather than being cached here.
		final TransactionMarshalData marshal = createTransactionMarshalData(xtype, endTime, elapsed, threadId,
				ConfigCache.getInt("agent_id"), activeObject);
		TransactionSender.tryToSend(marshal);
		return marshal;
	}

	/**
	 * Throwable 정보를 반영하여 서비스 트랜잭션 데이터를 전송한다.
	 */
	TransactionMarshalData sendXViewPoint(ActiveObject activeObject, long endTime, long elapsed, int threadId,
			Throwable t) {
		// The error is recorded on the ActiveObject before marshaling, because
		// createTransactionMarshalData copies errorTypeOrZero.
		raiseThrowable(activeObject, t, ConfigCache.getBoolean("enable_service_exception_event"));

		// The service path always uses xtype 3, and the HTTP path uses xtype 1.
		final TransactionMarshalData marshal = createTransactionMarshalData((byte) 3, endTime,
				elapsed, threadId, ConfigCache.getInt("agent_id"), activeObject);

		// Incoming RMI topology is attached only when useRmiOrTopology allows it.
		fillingTopologyInComingForRmiToXViewRecord(activeObject, marshal);

		try {
			ProfileAdapter.getService().interceptServicePerformance(new XViewPointRecordWrapper(marshal));
		} catch (final Throwable th) {
			Logger.info("B009", th, 10);
		}

		// The service adapter and CicsBridge see the marshal before TransactionSender sends it.
		CicsBridge.process(marshal.txid, activeObject.serviceName);
		TransactionSender.tryToSend(marshal);

		return marshal;
	}

	/**
	 * Web Application Service 요청의 경우에 대해서 요청을 처리하는 부문.
	 */
	TransactionMarshalData sendXViewPoint(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, ActiveObject activeObject, long endTime, long elapsed,
			int threadId) {
		final TransactionMarshalData marshal = createTransactionMarshalData((byte) 1, endTime, elapsed,
				threadId, ConfigCache.getInt("agent_id"), activeObject);

		// For an Ajax request, the caller txid and index values from the request headers are
		// stored in the marshal.
		if (httpRequestResolver.isAjaxCall(httpServletRequest)) {
			marshal.setAjaxCall(httpRequestResolver.getAjaxCallerTxidHeaderKey(httpServletRequest),
					httpRequestResolver.getAjaxIndexHeaderKey(httpServletRequest));
		}

		// Both the X-DomainId and X-AgentId headers must parse to positive values; otherwise no
		// incoming info is set.
		if (StrictAssociateBaseConfigValue.enableTopologyMode()) {
			if (activeObject.incomingType == IncomingOutgoing.INCOMING) {
				final short xDomainId = httpRequestResolver.parseShort(httpServletRequest, "X-DomainId");
				final int xAgentId = httpRequestResolver.parseInt(httpServletRequest, "X-AgentId");

				if (xDomainId > 0 && xAgentId > 0) {
					marshal.setIncomingInfo(new IncomingRemoteCallInfoStatus(activeObject.incomingKey, xDomainId, xAgentId));
				}
			}
		}

		/**
		 * IMQA 연동 시 응답에 outgoing 정보를 설정한다.
		 */
		if (Config.enable_mobile_monitoring) {
			HttpResponseResolver.getInstance().setOutgoingForImqa(httpServletResponse, marshal);
		}

		try {
			ProfileAdapter.getHttp().interceptServicePerformance(new XViewPointRecordWrapper(marshal));
		} catch (final Throwable adapterThrowable) {
			Logger.info("B009", adapterThrowable, 10);
		}

		CicsBridge.process(marshal.txid, activeObject.serviceName);
		TransactionSender.tryToSend(marshal);

		// Runs after the send and uses the marshal's txid, so the mobile data carries the same
		// transaction id.
		incomingImqa(httpServletRequest, marshal.txid);

		return marshal;
	}

	/**
	 * 서비스 종료 시 반환 값과 Throwable 정보를 어댑터에 넘긴다.
	 */
	void serviceAdapterEnd(ActiveObject activeObject, Object returnValue, Throwable t) {
		try {
			ProfileAdapter.getService().end(returnValue, new ActiveObjectWrapper(activeObject), t);
		} catch (final Throwable adapterThrowable) {
			Logger.info("B009", adapterThrowable, 10);
		}
	}

	/**
	 * Exceptions go through raiseEventOrProfileWhenOccur as 1001, where the event flag decides the
	 * outcome. OutOfMemoryError is raised as 1003 and any other Error as 1008. A null throwable
	 * matches no branch and raises nothing.
	 */
	private void raiseThrowable(ActiveObject activeObject, Throwable e, boolean enable_service_exception_event) {
		if (e instanceof Exception) {
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject, (short) 1001,
					e.toString(), enable_service_exception_event, true);
		} else if (e instanceof OutOfMemoryError) {
			ActiveObjectErrorRaiser.raise(activeObject, (short) 1003, e.toString(), true);
		} else if (e instanceof Error) {
			ActiveObjectErrorRaiser.raise(activeObject, (short) 1008, e.toString(), true);
		}
	}

	private void fillingTopologyInComingForRmiToXViewRecord(ActiveObject active, TransactionMarshalData marshall) {
		if (!useRmiOrTopology(active)) {
			return;
		}

		// These thread locals are the same ones traceRmi used at start; releaseActiveService
		// removes them.
		final short fromDomainId = ProfileRmiImpl.ACTIVE_DOMAIN_ID.get().shortValue();
		final int fromAgentId = ProfileRmiImpl.ACTIVE_AGENT_ID.get().intValue();

		// Ids of zero or below count as unknown and leave the marshal without incoming info.
		if (fromDomainId > 0 && fromAgentId > 0) {
			marshall.setIncomingInfo(new IncomingRemoteCallInfoStatus(ProfileRmiImpl.ACTIVE_OUT_GOING_KEY.get(),
					fromDomainId, fromAgentId));
		}
	}

	private boolean useRmiOrTopology(ActiveObject active) {
		// Yields true only when trace_rmi is on, either rmiRemoteCall or enable_guid_from_rmi is
		// true, topology mode is on, and the incomingType is INCOMING. If any of the first three
		// fail, the result is false.
		return ConfigCache.getBoolean("trace_rmi") && (active.rmiRemoteCall || ConfigCache.getBoolean("enable_guid_from_rmi"))
				&& StrictAssociateBaseConfigValue.enableTopologyMode() ? active.incomingType == IncomingOutgoing.INCOMING
						: false;
	}

	/**
	 * Copies the counters and identifiers from the ActiveObject into a new marshal. Login, guid
	 * and browser are copied only when non-null, and name, login and browser texts are registered
	 * with AgentText alongside their hashes.
	 */
	public TransactionMarshalData createTransactionMarshalData(byte xtype, long endTime, long elapsed, int threadId,
			int agentId, ActiveObject activeObject) {
		final TransactionMarshalData marshal = new TransactionMarshalData();
		marshal.setXType(xtype);
		marshal.setEndTime(endTime);
		marshal.setElapsedTime(elapsed);
		marshal.setCpuTime(threadId);
		marshal.setSysOid(agentId);

		marshal.setServiceHash(activeObject.serviceHash);

		marshal.setSqlCount(activeObject.jdbc.sqlCount);
		marshal.setSqlTime(activeObject.jdbc.sqlTime);

		marshal.setExternalCallCount(activeObject.externalCallCount);
		marshal.setExternalCallTime(activeObject.externalCallTime);

		marshal.setFetchCount(activeObject.jdbc.fetchCount);
		marshal.setFetchTime(activeObject.jdbc.fetchTime);
		marshal.setTxid(activeObject.txid);
		marshal.setIpaddr(activeObject.ipaddr);
		marshal.setWmonid(activeObject.wmonid);
		marshal.setErrorType(activeObject.errorTypeOrZero);

		// Clearing the flag means the name text is registered once per change, unless
		// send_transaction_name_on_active_service forces it on every marshal.
		if (activeObject.serviceNameChanged || Config.send_transaction_name_on_active_service) {
			activeObject.serviceNameChanged = false;
			AgentText.addServiceName(activeObject.serviceHash, activeObject.serviceName);
		}

		// Only the hash of the login goes into the marshal; the text is stored in AgentText under
		// that hash.
		if (activeObject.login != null) {
			marshal.setUserHash(HashUtil.hash(activeObject.login));
			AgentText.addLogin(marshal.getUserHash(), activeObject.login);
		}

		if (activeObject.guid != null) {
			// The guid is turned into bytes with the platform's default charset.
			marshal.setGuid(activeObject.guid.getBytes());
		}

		if (activeObject.browserInfo != null) {
			marshal.setBrowserHash(HashUtil.hash(activeObject.browserInfo));
			AgentText.addBrowser(marshal.getBrowserHash(), activeObject.browserInfo);
		}

		marshal.setBatchCount(activeObject.batch.count);
		marshal.setBatchTime(activeObject.batch.time);

		// Both -1 and 0 mean there is no async caller.
		if (activeObject.asyncCallerIdOrN1 != -1 && activeObject.asyncCallerIdOrN1 != 0) {
			marshal.setAsyncCallerId(activeObject.asyncCallerIdOrN1);
		}

		marshal.setHttpStatusCodeOrZero(activeObject.httpStatusCode);

		return marshal;
	}

	/**
	 * 모바일 모니터링 헤더 값이 있으면 txid 와 함께 IMQA 처리 모듈에 넘긴다.
	 */
	private void incomingImqa(HttpServletRequest request, long txid) {
		if (!Config.enable_mobile_monitoring) {
			return;
		}

		try {
			// Without the configured incoming header, nothing is sent to the front-end processor.
			final String key = httpRequestResolver.getHeaderOrNull(request, Config.mobile_monitoring_incoming_key);

			if (key == null) {
				return;
			}

			// The header value is read as JSON for its ScreenAvg field. Any failure here is logged
			// as I001 and does not reach the caller.
			final int avgScreenTime = httpRequestResolver.getIntFromJson(key, "ScreenAvg");

			frontEndProcessor.sendIMQAMarshallData(txid, avgScreenTime);
		} catch (final Exception e) {
			Logger.info("I001", e);
		}
	}

	public void repeatSqlSummary(ActiveObject activeObject) {
		if (Config.enable_repeat_sql_summary) {
			if (activeObject.jdbc.repeatSqlCount > Config.repeat_sql_summary_count) {
				// Above the threshold, the count is reduced by one only when sqlCount is larger.
				// For example, with a threshold of 5, repeatSqlCount 7 and sqlCount 10, the line
				// reports 6; with sqlCount 7, it stays 7.
				activeObject.jdbc.repeatSqlCount = activeObject.jdbc.sqlCount > activeObject.jdbc.repeatSqlCount
						? activeObject.jdbc.repeatSqlCount - 1 : activeObject.jdbc.repeatSqlCount;

				ProfileUtil.addProfile(activeObject, "REPEAT_SQL : total count = " + activeObject.jdbc.repeatSqlCount
						+ ", total time = " + activeObject.jdbc.repeatSqlTime + " (" + activeObject.jdbc.beforeSqlHash + ")");
			}
		}
	}

	/**
	 * A public overload that delegates entirely to ThrowableStrategy, unlike the private
	 * three-argument version used by the service send path.
	 */
	public void raiseThrowable(ActiveObject activeObject, Throwable t, boolean eventCondition,
			ThrowableStrategy.By by) {
		ThrowableStrategy.occur(activeObject, t, eventCondition, by);
	}

	private void clearThreadLocalVariableForRmi() {
		// Each RMI-related thread local is removed so that a pooled thread's next transaction does
		// not inherit this call's guid or topology ids.
		ProfileRmiImpl.ACTIVE_GUID.remove();
		ProfileRmiImpl.ACTIVE_OUT_GOING_KEY.remove();
		ProfileRmiImpl.ACTIVE_DOMAIN_ID.remove();
		ProfileRmiImpl.ACTIVE_AGENT_ID.remove();
		ProfileRmiImpl.ACTIVE_REMOTE_AGENT_INFO.remove();
		ProfileRmiImpl.CURRENT_THREAD.remove();
	}

	private void clearThreadLocalVariableForExternalCall() {
		ProfileExternalCallImpl.CURRENT_THREAD.remove();
	}

	/**
	 * Safe to call more than once: after the first call, threadProfileItem is null and later calls
	 * do nothing.
	 */
	public void popThreadProfile(ActiveObject activeObject, long elapsed, int threadId) {
		if (activeObject != null) {
			if (activeObject.threadProfileItem != null) {
				final PiMethod methodItem = activeObject.threadProfileItem;

				// Elapsed time is narrowed to int, so values beyond Integer.MAX_VALUE milliseconds
				// wrap.
				methodItem.time = (int) elapsed;
				methodItem.cpu = threadId;

				activeObject.popProfile(methodItem);
				activeObject.threadProfileItem = null;
			}
		}
	}

	/**
	 * The reference is cleared after release, so a repeated call does not release the same object
	 * twice.
	 */
	private void releasePLC(ActiveObject activeObject) {
		if (activeObject != null) {
			if (activeObject.plcObject != null) {
				activeObject.plcObject.release();
				activeObject.plcObject = null;
			}
		}
	}

	public void releaseActiveService(ActiveObject activeObject, long elapsed, int threadId) {
		// When the reactor mode is on, the InternalContextRegistry is cleared first.
		if (Config.enable_reactor) {
			InternalContextRegistry.clear();
		}

		clearThreadLocalVariableForRmi();
		clearThreadLocalVariableForExternalCall();
		// Closes the item opened by pushThreadProfile; this works even if activeObject is null, as
		// do the thread-local clears above.
		popThreadProfile(activeObject, elapsed, threadId);

		if (activeObject != null) {
			releasePLC(activeObject);
		}

		// Runs on every call, including when activeObject is null.
		PlatformObjectCounter.removeActiveServiceName();
	}

	/**
	 * Repetitive-call rejections are logged with Config.logging_output_period as an extra
	 * argument, while other statuses are logged without it. A null descriptor logs nothing.
	 */
	protected void log(int status, String fullDescriptor) {
		if (fullDescriptor == null) {
			return;
		}

		if (status == ActiveServiceStatusCodeDef.REPETITIVE_CALL_REJECTED) {
			Logger.info("I014", fullDescriptor, Config.logging_output_period);
		} else {
			Logger.info("I014", fullDescriptor);
		}
	}

	/**
	 * Only error types 1009 and 1023 count as reject conditions for createMessageOrNull.
	 */
	protected boolean containRejectConditionErrorType(ActiveObject activeObject) {
		return activeObject.errorTypeOrZero == 1009
				|| activeObject.errorTypeOrZero == 1023;
	}

	/**
	 * Builds a prefix only for REJECTED and REPETITIVE_CALL_REJECTED; for any other status it
	 * returns "", so the message starts directly with the service name.
	 */
	private String createRejectMessagePrefixOrEmpty(int status, long elapsedTime, int numberOfActiveObject, byte[] ip) {
		if (status == ActiveServiceStatusCodeDef.REJECTED) {
			final StringBuilder sb = new StringBuilder();
			sb.append("REJECTED : ").append("number of active = ").append(numberOfActiveObject).append(", ")
				.append(", elapsedTime(ms) = ").append(elapsedTime).append(", ");

			return sb.toString();
		}

		if (status == ActiveServiceStatusCodeDef.REPETITIVE_CALL_REJECTED) {
			final StringBuilder sb = new StringBuilder();

			sb.append("REPETITIVE CALL REJECTED : ").append("ip address = ").append(IpUtil.toString(ip)).append(", ");

			return sb.toString();
		}

		return "";
	}

	/**
	 * Reject 시 Reject 가 된 정보를 출력하게 한다.
	 *
	 * @return reject 조건이 아니거나 reject 로그가 꺼져 있으면 null
	 */
	public String createMessageOrNull(ActiveObject activeObject, long elapsedTime, int numberOfActiveObject) {
		if (containRejectConditionErrorType(activeObject) && Config.enable_reject_log) {
			final StringBuilder sb = new StringBuilder();

			sb.append(createRejectMessagePrefixOrEmpty(activeObject.activeServiceStatusCode, elapsedTime,
					numberOfActiveObject, activeObject.ipaddr));

			if (activeObject.serviceName != null) {
				sb.append(activeObject.serviceName);
			}

			// The hash is always appended in parentheses, even when serviceName is null. For
			// example, "svc" with hash 77 gives "svc(77)" after the prefix.
			sb.append("(").append(activeObject.serviceHash).append(")");

			if (activeObject.httpQuery != null) {
				// The query string is added only when it is present and
				// include_query_string_in_reject_log is on.
				if (Config.include_query_string_in_reject_log) {
					sb.append(", ").append(activeObject.httpQuery);
				}
			}

			return sb.toString();
		}

		return null;
	}

	/**
	 * Returns the absolute value. Integer.MIN_VALUE has no positive counterpart, so negating it
	 * overflows back to itself and it comes back negative.
	 */
	int revisionTime(int time) {
		if (time < 0) {
			return -time;
		}

		return time;
	}

	/**
	 * The long version of the same rule, where Long.MIN_VALUE likewise comes back unchanged.
	 */
	long revisionTime(long time) {
		if (time < 0) {
			return -time;
		}

		return time;
	}
}
