/*
 * Records outgoing external calls (HTTP clients, gateway-style calls, MongoDB and others) as
 * profile entries on the thread's active transaction object. start builds a PiExternalCall holding
 * start time and CPU, chooses its name, type and naming hash, lets the HTTP-client helpers attach
 * topology data, and pushes it onto the profile unless it is still in URL-connection request
 * stage. The returned object comes back to end as stat. end measures elapsed time and CPU, reports
 * any exception, fills outgoing remote-call info in topology mode and updates counters. Once an
 * active object is found, every path resets the external-call state and removes the thread's
 * topology entry.
 */
package aries.runtime.tracer.impl;

import aries.base.ClassFileVersion;
import aries.base.JavaVersion;
import aries.base.Parameter;
import aries.base.ParameterWrapper;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileExternalCall;
import aries.base.profile.ProfileTopology;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.ActiveServiceStatusCodeDef;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiTopology;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.AdapterBasic;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.runtime.tracer.apache.HttpExternalCallByApacheHttpClient;
import aries.runtime.tracer.httpclient.HttpExternalCallByHttpClient;
import aries.runtime.tracer.httpclient.HttpExternalCallByUrlConnection;
import aries.runtime.tracer.httpclient.HttpProxy;
import aries.runtime.tracer.httpclient.UrlConnectionTrace;
import aries.runtime.tracer.okhttp.HttpExternalCallByOkHttp;
import aries.util.HashUtil;
import aries.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class ProfileExternalCallImpl implements IProfileExternalCall {

	/**
	 * Holds the thread that ran start so end0 can find and remove the same ProfileTopology entry;
	 * as a ThreadLocal it is only visible when end runs on the same thread as start.
	 */
	public  static final ThreadLocal<Thread> CURRENT_THREAD = new ThreadLocal<>();
	private final ActiveObjectMeter activeObjectMeter;
	private final CICSExternalCall cicsExternalCall;
	private final HttpExternalCallByUrlConnection urlConnection;
	private final HttpExternalCallByHttpClient httpClient;
	private final HttpExternalCallByApacheHttpClient apacheHttpClient;
	private final HttpExternalCallByOkHttp okhttpClient;
	private final AdapterBasic adapter;
	/**
	 * Four fixed full method descriptors of gateway-style calls; externalCallNaming takes their
	 * name from CICSExternalCall for the descriptor beginning with com.ibm.ctg, otherwise from the
	 * first string argument.
	 */
	private final Set<String> tp = new LinkedHashSet<String>();

	public ProfileExternalCallImpl(ActiveObjectMeter activeObjectMeter, HttpProxy httpProxy, AdapterBasic adapter) {
		this.activeObjectMeter = activeObjectMeter;
		this.cicsExternalCall = new CICSExternalCall();
		this.urlConnection = new HttpExternalCallByUrlConnection(httpProxy);
		this.httpClient = new HttpExternalCallByHttpClient(httpProxy);
		this.apacheHttpClient = new HttpExternalCallByApacheHttpClient(httpProxy);
		this.okhttpClient = new HttpExternalCallByOkHttp(httpProxy);
		this.adapter = adapter;
		initTp();
	}

	private void initTp() {
		tp.add("com.ibm.ctg.client.JavaGateway.flow(Lcom/ibm/ctg/client/GatewayRequest;)I");
		tp.add("weblogic.wtc.gwt.TuxedoConnection.tpcall(Ljava/lang/String;Lweblogic/wtc/jatmi/TypedBuffer;I)Lweblogic/wtc/jatmi/Reply;");
		tp.add("bea.jolt.pool.SessionPool.call(Ljava/lang/String;Lbea/jolt/pool/DataSet;Lbea/jolt/pool/Transaction;)Lbea/jolt/pool/Result;");
		tp.add("tmax.webt.WebtRemoteService.tpcall(Ljava/lang/String;Ltmax/webt/WebtBuffer;Ltmax/webt/WebtAttribute;)Ltmax/webt/WebtBuffer;");
	}

	/**
	 * Returns the new PiExternalCall, which the caller hands back to end as stat. Returns null
	 * when no transaction is active, the profile is full, another external call is already open,
	 * or setup throws; a null stat makes end do nothing.
	 */
	@Override
	public Object start(byte type, int originHash, String originFullDescriptor, int hash, String name, Parameter parameter) {
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null || activeObject.checkAllProfileMaxSize() || activeObject.externalCallStarted) {
			return null;
		}
		try {
            AgentText.addMethod(originHash, originFullDescriptor);
            // The OUTGOING topology entry is registered before naming and the HTTP helpers run; it
            // is removed again in end0, or in the catch below if setup fails.
            CURRENT_THREAD.set(Thread.currentThread());
            ProfileTopology.put(CURRENT_THREAD.get(), IncomingOutgoing.OUTGOING);
            PiExternalCall externalCall = createProfileExternalCall(activeObject);
            externalCall.methodDescriptionHash = originHash;
            // From here until initializeStatus clears it, any further start on this transaction
            // returns null, so calls nested inside this one are not profiled twice.
            activeObject.externalCallStarted = true;
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTING;
            externalCallNaming(type, hash, name, parameter, activeObject, externalCall);
            activeObject.externalCall = externalCall;
            // Copied only after naming, because externalCallNaming may replace xtype with the
            // adapter's type or the OkHttp HTTP/HTTPS type.
            activeObject.externalCallType = externalCall.xtype;
            // The three helpers run in this order, and each returns early unless its own
            // descriptor or configuration condition holds.
            ifHttpClient(originFullDescriptor, parameter, activeObject, externalCall);
            ifOkHttp(originFullDescriptor, parameter, activeObject, externalCall);
            ifUrlConnection(parameter, activeObject, externalCall);
            // A request-stage call is not pushed; end0 detects the same stage and only resets
            // state, so push and pop stay paired.
            if (!UrlConnectionTrace.isRequestStage(externalCall)) {
                activeObject.pushProfile(externalCall);
            }
            return externalCall;
		} catch (Exception th) {
			// Clearing the started flag here is what lets the next external call on this
			// transaction be profiled after a failed setup.
			initializeStatus(activeObject);
			ProfileTopology.remove(Thread.currentThread(), activeObject.outgoingType);
			ActiveObjectErrorRaiser.whenOccurThrowable(th);
		}
		return null;
	}

	private PiExternalCall createProfileExternalCall(ActiveObject activeObject) {
		// Start time and CPU are stored relative to the transaction's own start, so
		// measureProfileOrNull can later subtract them.
		return new PiExternalCall(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu));
	}

	private boolean useTopology(Parameter p) {
		// Topology data is gathered only when topology mode is on, topology_http_header_key has a
		// value, and the call has at least one parameter.
		if (!StrictAssociateBaseConfigValue.enableTopologyMode() || !StringUtils.isNotNone(ConfigCache.getValue("topology_http_header_key")) || p == null || p.isEmpty()) {
			return false;
		}
		return true;
	}

	private void ifHttpClient(String originFullDescriptor, Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall){
		// Skipped on runtimes older than class-file version 10 or when trace_http_client is off.
		if (JavaVersion.isLessThan(ClassFileVersion.JAVA_V10) || !ConfigCache.getBoolean("trace_http_client")) {
			return;
		}
		// An asynchronous send returns a future, so its outgoing record is created here in start;
		// whenEnableTopologyMode skips the MinimalFuture result later.
		if(originFullDescriptor.contains("HttpClientImpl.sendAsync")){
			httpClient.configureTopologyUrlConnection(parameter, activeObject, externalCall);
			httpClient.createOutgoingRemoteCallHttpClient(externalCall, activeObject);
		}else if(useTopology(parameter)){
			httpClient.configureTopologyUrlConnection(parameter, activeObject, externalCall);
		}
	}

	private void ifOkHttp(String fullDescriptor, Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall){
		if (!fullDescriptor.contains("RealCall.execute")) {
			return;
		}
		okhttpClient.configureTopologyUrlConnection(fullDescriptor, parameter, activeObject, externalCall);
	}

	private void ifUrlConnection(Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall) {
		if(useTopology(parameter)) {
			// If the URL-connection helper returns false, the Apache-and-others helper gets the
			// same parameters.
			if (!urlConnection.configureTopologyUrlConnection(parameter, activeObject, externalCall)) {
				apacheHttpClient.configureTopologyApacheHttpAndOthers(parameter, activeObject, externalCall);
			}
		}
	}

	/**
	 * Sets activeObject.externalCallName, then stores type and naming hash on the call and
	 * registers the name with AgentText. For MongoDB the name is kept as given and the first
	 * string argument is stored as param.
	 */
	private void externalCallNaming(byte type, int hash, String name, Parameter parameter, ActiveObject activeObject, PiExternalCall externalCall){
		if (type == RemoteCallTypeDef.MONGODB) {
            activeObject.externalCallName = name;
            externalCallNaming(type, hash, adapter.getFirstStrArg(parameter, null), activeObject, externalCall);
        } else {
            // Each branch requires a non-null name; for tp descriptors other than the CICS one,
            // Undefined_Name is used when no string argument exists.
            if (name != null && tp.contains(name)){
                activeObject.externalCallName = name.startsWith("com.ibm.ctg") ? cicsExternalCall.getCICSName(parameter)
                        : adapter.getFirstStrArg(parameter, "Undefined_Name");
            }
            else if (name != null && name.startsWith("jdk.internal.net.http.HttpClientImpl")){
                // The first argument's string form becomes the name after HTTP_CLIENT_ASYNC; if
                // that argument is null, externalCallName is left as it was.
                Object uri = parameter.get(0);
                if (uri != null){
                    activeObject.externalCallName = "HTTP_CLIENT_ASYNC " + uri;
                }
            }
            else if(name != null && name.contains("RealCall.execute")){
                ParameterWrapper parameterWrapper = new ParameterWrapper(parameter);
                // Example: a request string like Request{method=GET, url=U, tags={}} yields U, so
                // the adapter receives OKHTTP (url=U); the type is then chosen from the prefix of
                // the adapter's returned name.
                activeObject.externalCallName = adapter.getExternalCallName(renameOkHttpExternalCall(okHttpClient(name, parameter)), parameterWrapper);
				activeObject.externalCallType = parseRemoteCallType(activeObject.externalCallName);
				externalCall.xtype = type = activeObject.externalCallType;
                // This branch sets xtype and namingHash itself; the shared call below writes the
                // same values again, because type was reassigned above.
                externalCall.namingHash = activeObject.externalCallName.equals(name) ? hash : HashUtil.hash(activeObject.externalCallName);
				AgentText.addExternalCallName(externalCall.namingHash, activeObject.externalCallName);
            }
            else {
                ParameterWrapper parameterWrapper = new ParameterWrapper(parameter);
                activeObject.externalCallName = adapter.getExternalCallName(weblogicHttpClient(name, parameterWrapper), parameterWrapper);
                // A non-zero adapter type overrides the instrumented type; zero keeps it.
                byte newType = adapter.getExternalCallType(name, parameterWrapper);
                type = newType != 0 ? newType : type;
            }
            // Keep the original hash when the name is unchanged, otherwise hash the new name
            externalCallNaming(type, activeObject.externalCallName.equals(name) ? hash : HashUtil.hash(activeObject.externalCallName), activeObject, externalCall);
        }
    }

    private void externalCallNaming(byte type, int hash, ActiveObject activeObject, PiExternalCall profileExternalCall) {
		externalCallNaming(type, hash, null, activeObject, profileExternalCall);
    }

    /**
     * param is only written when non-null, so the three-argument overload leaves it unchanged.
     */
    private void externalCallNaming(byte type, int hash, String param, ActiveObject activeObject, PiExternalCall profileExternalCall) {
        profileExternalCall.xtype = type;
        profileExternalCall.namingHash = hash;
        if (param != null) {
            profileExternalCall.param = param;
        }
		AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
    }

    /**
     * Reads the originalRequest field of the intercepted instance by reflection and extracts the
     * URL from its string form; a null field value falls back to the descriptor name.
     */
    private String okHttpClient(String name, Parameter parameter){
        if( name != null && name.contains("RealCall")){
            Object originalRequest = ClassUtility.getDeclaredFieldValue(parameter.getThis(), "originalRequest");
            if( originalRequest == null ) return name;
            return parseOkHttpName(originalRequest.toString());
        }
        return name;
    }

    private String renameOkHttpExternalCall(String url) {
        return "OKHTTP (url=" + url + ")";
    }

	/**
	 * Only a name starting with https gives HTTPS; null or any other text gives HTTP.
	 */
	private byte parseRemoteCallType(String url){
    	if( url != null && url.startsWith("https") ){
    		return RemoteCallTypeDef.HTTPS;
		}else{
    		return RemoteCallTypeDef.HTTP;
		}
	}
    /**
     * Example: for X[url:U sock:Socket, startIndex is 1, so the text starts at 6; sock begins at
     * 8, so it ends at 7, dropping the space and giving U. If either marker is missing or sits at
     * index 0, the input is returned unchanged.
     */
    String parseName(String url){
    	if( url == null ||  url.isEmpty()){
    		return url;
		}
		int startIndex = url.indexOf("[url:");
		int endIndex = url.indexOf("sock:Socket");
		if( startIndex > 0 && endIndex > 0 ){
			return url.substring(startIndex + 5 , endIndex -1 );
		}else{
			return url;
		}
	}

	/**
	 * Example: Request{url=U} has url= at 8, so the text starts at 12; with no comma after it, the
	 * end is the last brace at 13, giving U. If url= is missing or at index 0, the input is
	 * returned unchanged.
	 */
	String parseOkHttpName(String url){
		if( url == null ||  url.isEmpty()){
			return url;
		}
		int startIndex = url.indexOf("url=");
		int endIndex = url.indexOf(",", startIndex);
		if( endIndex < 0){
			endIndex = url.lastIndexOf("}");
		}
		if( startIndex > 0 && endIndex > 0 ){
			return url.substring(startIndex + 4 , endIndex );
		}else{
			return url;
		}
	}
    /**
     * For names containing the HttpClient class checked below, the receiver's string form is
     * parsed with parseName; other names and a null receiver pass through unchanged.
     */
    private String weblogicHttpClient(String name, ParameterWrapper parameter) {
        if (name != null && name.contains("weblogic.net.http.HttpClient")) {
			Object thiz = parameter.getThis();
			if( thiz == null){
				return name;
			}
			String url = thiz.toString();
			return parseName(url);
        } else {
            return name;
        }
    }
	/**
	 * stat is the value start returned; null means start did not profile the call, so there is
	 * nothing to finish or undo.
	 */
	@Override
	public void end(Object returnObj, Object stat, Throwable th) {
		if (stat == null) {
			return;
		}
		end0(returnObj, stat, th);
	}
	private void end0(Object returnObj, Object stat, Throwable th){
		ActiveObject activeObject = activeObjectMeter.getOrNull();
		if (activeObject == null) {
			return;
		}
		// Request-stage calls were never pushed, so only the started flag and topology entry are
		// reset, with no pop and no statistics.
		if(UrlConnectionTrace.isRequestStage((PiExternalCall) stat)){
			initializeStatus(activeObject);
			ProfileTopology.remove(CURRENT_THREAD.get(), activeObject.outgoingType);
			return;
		}
		PiExternalCall externalCall = null;
		try {
			activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;
			externalCall = measureProfileOrNull(activeObject, stat, th);
			ensureChangedName(activeObject, externalCall);
			// Reports th under code 1014 with exception text from the adapter;
			// enable_externalcall_exception_event is passed as the event flag.
			ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, th, (short) 1014, catchExceptionOrNull(returnObj, stat, th), ConfigCache.getBoolean("enable_externalcall_exception_event"));
			whenEnableTopologyMode(activeObject, externalCall, returnObj);
			updateExternalCallInActiveObjectState(activeObject, externalCall);
		} catch (Exception th2) {
			activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;
			ActiveObjectErrorRaiser.whenOccurThrowable(th2);
		} finally {
			// Runs on success and failure so statistics, the profile stack and the started flag
			// stay in step with start; externalCall is null here if stat was not a PiExternalCall
			// or measuring threw.
			StatisticProcessor.addExternalCall(activeObject, externalCall);
			initializeStatus(activeObject);
			activeObject.popProfile(externalCall);
			ProfileTopology.remove(CURRENT_THREAD.get(), activeObject.outgoingType);
		}
	}

	/**
	 * Elapsed time and CPU are measured from the transaction start and then reduced by the values
	 * captured in start. errTextKey is just 1 or 0 for whether th was non-null.
	 */
	private PiExternalCall measureProfileOrNull(ActiveObject activeObject, Object stat, Throwable error) {
		if (stat instanceof PiExternalCall) {
			PiExternalCall externalCall = (PiExternalCall) stat;
			externalCall.xtype = activeObject.externalCallType;
			externalCall.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, externalCall.stime);
			externalCall.cpu = ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu) - externalCall.scpu;
			externalCall.errTextKey = error != null ? 1 : 0;
			externalCall.guidOrNull = activeObject.externalCall != null ? activeObject.externalCall.guidOrNull : null;
			return externalCall;
		}
		return null;
	}
	/**
	 * If the call was renamed while it ran, the new name is rehashed and registered once, and the
	 * flag is cleared.
	 */
	private void ensureChangedName(ActiveObject activeObject, PiExternalCall externalCall) {
		if (activeObject.externalCallNameChanged && externalCall != null) {
			activeObject.externalCallNameChanged = false;
			externalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
			AgentText.addExternalCallName(externalCall.namingHash, activeObject.externalCallName);
		}
	}

	/**
	 * Adapter failures are logged and yield null, so they cannot abort end0.
	 */
	private String catchExceptionOrNull(Object returnObj, Object stat, Throwable th) {
		try {
			return ProfileAdapter.getExternalCall().catchException(returnObj, stat, th);
		} catch (Throwable th2) {
			Logger.info("B009", th2, 10);
			return null;
		}
	}
	private void updateExternalCallInActiveObjectState(ActiveObject activeObject, PiExternalCall externalCall) {
		activeObject.externalCallCount++;
		// A null externalCall still counts as a call but adds no time.
		activeObject.externalCallTime += externalCall != null ? externalCall.time : 0;
	}
	/**
	 * Shared by start's failure path, the request-stage path and end0's finally block; clearing
	 * externalCallStarted is what lets the next start proceed.
	 */
	private void initializeStatus(ActiveObject activeObject) {
		activeObject.externalCallStarted = false;
		activeObject.externalCall = null;
		activeObject.outgoingType = IncomingOutgoing.NONE;
	}
	private void whenEnableTopologyMode(ActiveObject activeObject, PiExternalCall externalCall, Object returnObj) {
		if (!StrictAssociateBaseConfigValue.enableTopologyMode()) {
			return;
		}
		// Asynchronous HTTP client calls already got their outgoing record in start, so nothing is
		// added for their MinimalFuture result.
		if (returnObj != null && returnObj.getClass().getName().equals("jdk.internal.net.http.common.MinimalFuture")) {
			return;
		}
		if (externalCall == null) {
			return;
		}
		// HTTP and HTTPS use a client-specific record chosen from referenceForTopology; SAP and
		// CUSTOM get a record keyed by the method hash; other types go through the thread's
		// topology entry.
		if (activeObject.externalCallType == RemoteCallTypeDef.HTTP || activeObject.externalCallType == RemoteCallTypeDef.HTTPS) {
			createOutgoingHttp(activeObject, externalCall, returnObj);
		} else if (activeObject.externalCallType == RemoteCallTypeDef.SAP) {
			createOutgoingSap(externalCall);
		} else if (activeObject.externalCallType == RemoteCallTypeDef.CUSTOM) {
			createOutgoingCustom(externalCall);
		} else {
			createOutgoingOtherThings(activeObject, externalCall);
		}
	}
	private void createOutgoingOtherThings(ActiveObject activeObject, PiExternalCall externalCall) {
		// Without an OUTGOING entry nothing is recorded; without a remote address, or for types
		// other than EJB, HTTP and HTTPS, a record keyed by the method hash is used instead of
		// ip:port.
		PiTopology profileTopology = ProfileTopology.get(CURRENT_THREAD.get(), IncomingOutgoing.OUTGOING);
		if (profileTopology == null 
			|| profileTopology.incomingOutgoing != IncomingOutgoing.OUTGOING) {
			return;
		}
		if(profileTopology.remoteAddress == null) {
			externalCall.outgoingRemoteCallInfo = createCustomExternalCall(externalCall.methodDescriptionHash);
			return;
		}
		if(activeObject.externalCallType == RemoteCallTypeDef.EJB) {
			externalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(RemoteCallTypeDef.EJB,new IpPort(profileTopology.remoteAddress,profileTopology.remotePort));
		} else {
			if (isHttpRemoteCall(activeObject.externalCallType)) {
				externalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(activeObject.externalCallType,new IpPort(profileTopology.remoteAddress,profileTopology.remotePort));
				return;
			} else {
				externalCall.outgoingRemoteCallInfo = createCustomExternalCall(externalCall.methodDescriptionHash);
				return;
			}
		}
	}
	private boolean isHttpRemoteCall(byte externalCallType) {
		return externalCallType == RemoteCallTypeDef.HTTP || externalCallType == RemoteCallTypeDef.HTTPS;
	}
	private void createOutgoingSap(PiExternalCall externalCall) {
		externalCall.outgoingRemoteCallInfo = createSapExternalCall(externalCall.methodDescriptionHash);
	}
	private void createOutgoingCustom(PiExternalCall externalCall) {
		externalCall.outgoingRemoteCallInfo = createCustomExternalCall(externalCall.methodDescriptionHash);
	}
	private void createOutgoingHttp(ActiveObject activeObject, PiExternalCall externalCall, Object returnObj) {
		// referenceForTopology is filled by the helpers in start. The null check is needed because
		// a switch on a null String throws; labels must match exactly, including the trailing
		// space in three of them.
		String type = (String) externalCall.referenceForTopology.get("type");

		if (type == null) { return; }

		switch (type) {
			case "URL_CONNECTION_RESPONSE":
				urlConnection.createOutgoingRemoteCallUrlConnection(externalCall, activeObject);
				urlConnection.renameExternalCallAndErrorCheck(externalCall, activeObject);
				break;
			case "APACHE_HTTP_CLIENT ":
				apacheHttpClient.createOutgoingRemoteCallApacheHttp(activeObject, returnObj, externalCall);
				apacheHttpClient.renameExternalCall(externalCall, activeObject,returnObj);
				break;
			case "HTTP_CLIENT ":
				httpClient.createOutgoingRemoteCallHttpClient(externalCall, returnObj, activeObject);
				httpClient.renameExternalCallAndErrorCheck(externalCall, returnObj, activeObject);
				break;
			case "OKHTTP ":
				okhttpClient.createOutgoingRemoteCallHttpClient(externalCall, returnObj, activeObject);
				okhttpClient.renameExternalCallAndErrorCheck(externalCall, returnObj, activeObject);
				break;
		}
	}

	private OutgoingRemoteCallInfoStatus createSapExternalCall(int methodHash) {
		return OutgoingRemoteCallInfoStatus.createSapExternalCall(methodHash);
	}
	private OutgoingRemoteCallInfoStatus createCustomExternalCall(int methodHash) {
		// A zero method hash produces null instead of a record.
		return methodHash == 0 ? null : OutgoingRemoteCallInfoStatus.createCustomExternalCall(methodHash);
	}
}
