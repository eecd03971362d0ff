/*
 * Opens a traced server transaction at the entry of a reactive request. start takes the request
 * path when a ServerHttpRequest is given, naming the transaction by its URI path and recording the
 * client address and query string. With no request it takes the name-only path and uses the method
 * name instead. Both paths create an ActiveObject with a fresh txid that also serves as its caller
 * id, register it with the shared ActiveObjectMeter, push the root profile step, publish the name
 * and start a new InternalContext in InternalContextRegistry. A normal start returns null; only
 * names rejected by IgnoreStrategy return the ActiveObject, flagged with ignoreJdbcTrace.
 */
package aries.runtime.reactive;

import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.context.InternalContextRegistry;
import aries.base.profile.IReactorReactive;
import aries.base.tracer.AgentText;
import aries.core.ActiveServiceStatusCodeDef;
import aries.lang.profile.PiMethod;
import aries.runtime.AgentElapsedTimeCalculator;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.service.IgnoreStrategy;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.IpUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class ReactorServiceTrace implements IReactorReactive {

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * req chooses the path: null means methodName becomes the transaction name, anything else must
     * be a ServerHttpRequest or the cast below throws; both paths pass isReactive as true.
     */
    public Object start(int methodId, String methodName, Object req, Object res, Object traceContext) {
        if (req == null) {
            return start(methodId, methodName, true, traceContext);
        }
        return start(methodId, req, true, traceContext);
    }

    /**
     * 1. thread profile에 등록한다.
     */
    void pushThreadProfile(int methodId, ActiveObject active) {
        PiMethod step = new PiMethod(methodId, 0, 0, true);
        active.pushProfile(step);
        // Keeping the step as threadProfileItem as well as on the stack mirrors the runnable
        // trace, so both kinds of transaction start with the same root.
        active.threadProfileItem = step;
    }

    /**
     * Header keys come from configuration; the address string chosen by the overload below is
     * converted to bytes with IpUtil.
     */
    private byte[] getRemoteAddress(ServerHttpRequest request) {
        return IpUtil.toBytesOrNull(getRemoteAddress(request, ConfigCache.getValues("remote_address_header_key")));
    }

    /**
     * Without usable keys (no array, an empty one, or an empty first key), the socket's peer
     * address is used. Otherwise each non-empty key is tried in order, and the first header whose
     * first value is non-empty and not "unknown" in any case wins. If none matches, the method
     * recurses with null keys and falls back to the peer address. Example: keys [X-Forwarded-For]
     * with that header set to "Unknown" give the socket's IP.
     */
    private String getRemoteAddress(ServerHttpRequest request, String[] remoteAddressHeaderKeys) {
        if (request == null) {
            return null;
        }

        // get remote address
        if (remoteAddressHeaderKeys == null || remoteAddressHeaderKeys.length == 0 ||
                (remoteAddressHeaderKeys[0] == null || remoteAddressHeaderKeys[0].isEmpty())) {
            InetSocketAddress inetSocketAddress = request.getRemoteAddress();
            if (inetSocketAddress == null) {
                return null;
            }
            InetAddress inetAddress = inetSocketAddress.getAddress();
            if (inetAddress != null) {
                return inetAddress.getHostAddress();
            }
        } else {
            for (String key : remoteAddressHeaderKeys) {
                if (key == null || key.isEmpty()) {
                    continue;
                }
                String value = request.getHeaders().getFirst(key);
                if (value != null && !value.isEmpty() && !"unknown".equalsIgnoreCase(value)) {
                    // The header value goes to IpUtil with the configured delimiter and index, and
                    // that result is returned as the address string.
                    return IpUtil.toBytes(value, Config.remote_address_header_key_delimiter, Config.remote_address_header_key_idx);
                }
            }
            return getRemoteAddress(request, null);
        }
        // Reached when the socket address carries no InetAddress.
        return null;
    }

    /**
     * Name-only start; it builds the InternalContext inline with the same steps that
     * createInternalContext uses on the request path.
     */
    private Object start(int methodId, String transactionName, boolean isReactive, Object traceContext) {
        ActiveObject activeService = new ActiveObject(ConfigCache.getInt("profile_max_size"));
        if (ConfigCache.getBoolean("ignore_url_lazy_check") == false) {
            if (IgnoreStrategy.ignore(transactionName, IgnoreStrategy.GetBy.NAME)) {
                activeService.ignoreJdbcTrace = true;
                return activeService;
            }
        }

        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;

        activeService.thread = Thread.currentThread();
        activeService.threadHash = activeService.thread.hashCode();

        // A fresh id starts the transaction, and the caller id is set to the same value, so a
        // transaction begun here is its own caller.
        activeService.txid = IdGen.nextLong();
        activeService.asyncCallerIdOrN1 = activeService.txid;

        activeService.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeService.startTime = System.currentTimeMillis();
        activeService.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
        // The meter entry is opened only after the thread and start times are set on the object.
        activeObjectMeter.open(activeService.thread, activeService);

        pushThreadProfile(methodId, activeService);
        settingAndSendTransactionName(activeService, transactionName);

        ProfileUtil.addProfile("[Current Thread] " + activeService.thread.getName());

        InternalContext internalContext = new InternalContext();
        if (isReactive) {
            // traceContext must be non-null on this path because its hashCode is taken.
            internalContext.initReactive(traceContext.hashCode());
        }
        internalContext.txid = activeService.txid;
        internalContext.guid = activeService.guid;
        internalContext.transactionName = activeService.serviceName;
        internalContext.caller = activeService.asyncCallerIdOrN1;
        internalContext.activeObject = activeService;
        internalContext.thread = Thread.currentThread();

        // Registers a fresh context, unlike the runnable trace, which swaps an existing one under
        // its old txid.
        InternalContextRegistry.start(internalContext);

        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        // A non-null result comes only from the ignore path above.
        return null;
    }

    private Object start(int methodId, Object req, boolean isReactive, Object traceContext) {
        ServerHttpRequest request = (ServerHttpRequest) req;

        // The name is resolved before the ignore check, so URI paths can be ignored by name; a
        // null request would still fail below when its query parameters are read.
        String transactionName = extractRequestURI(request);
        ActiveObject activeService = new ActiveObject(ConfigCache.getInt("profile_max_size"));
        if (ConfigCache.getBoolean("ignore_url_lazy_check") == false) {
            if (IgnoreStrategy.ignore(transactionName, IgnoreStrategy.GetBy.NAME)) {
                activeService.ignoreJdbcTrace = true;
                return activeService;
            }
        }

        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZING;

        activeService.ipaddr = getRemoteAddress(request);
        // Stores the toString of the parsed query parameter map, for example {a=[1], b=[2]} for
        // ?a=1&b=2.
        activeService.httpQuery = request.getQueryParams().toString();

        activeService.thread = Thread.currentThread();
        activeService.threadHash = activeService.thread.hashCode();

        activeService.txid = IdGen.nextLong();
        activeService.asyncCallerIdOrN1 = activeService.txid;

        activeService.startCpu = ProfileUtil.getCurrentThreadCpuTime();
        activeService.startTime = System.currentTimeMillis();
        activeService.startTimeMarkOrNull = AgentElapsedTimeCalculator.INSTANCE.getCurrentMark();
        activeObjectMeter.open(activeService.thread, activeService);

        pushThreadProfile(methodId, activeService);
        settingAndSendTransactionName(activeService, transactionName);

        ProfileUtil.addProfile("[Current Thread] " + activeService.thread.getName());

        InternalContext internalContext = createInternalContext(isReactive, traceContext, activeService);

        InternalContextRegistry.start(internalContext);

        activeService.activeServiceStatusCode = ActiveServiceStatusCodeDef.INITIALIZED;
        return null;
    }

    /**
     * Copies the new transaction's ids, name and ActiveObject into a fresh context bound to the
     * current thread; isReactive adds the reactive marker from traceContext's hash, so
     * traceContext must then be non-null.
     */
    private InternalContext createInternalContext(boolean isReactive, Object traceContext, ActiveObject activeService){
        InternalContext internalContext = new InternalContext();
        if (isReactive) {
            internalContext.initReactive(traceContext.hashCode());
        }
        internalContext.txid = activeService.txid;
        internalContext.guid = activeService.guid;
        internalContext.transactionName = activeService.serviceName;
        internalContext.caller = activeService.asyncCallerIdOrN1;
        internalContext.activeObject = activeService;
        internalContext.thread = Thread.currentThread();
        return internalContext;
    }


    public void settingAndSendTransactionName(ActiveObject activeService, String transactionName) {
        if (activeService == null) {
            return;
        }
        activeService.serviceName = transactionName;
        activeService.serviceHash = HashUtil.hash(activeService.serviceName);
        // The name text is sent here only when it is not configured to travel with the active
        // service itself.
        if (ConfigCache.getBoolean("send_transaction_name_on_active_service") == false) {
            AgentText.addServiceName(activeService.serviceHash, activeService.serviceName);
        }
    }


    /**
     * Only the path is used, never the query, so /a?x=1 and /a?x=2 share one name; a null request
     * or null path gives "Non-URI".
     */
    private String extractRequestURI(ServerHttpRequest request) {
        String uri = null;
        if (request != null) {
            uri = request.getURI().getPath();
        }
        if (uri == null) {
            uri = "Non-URI";
        }
        return uri;
    }
}
