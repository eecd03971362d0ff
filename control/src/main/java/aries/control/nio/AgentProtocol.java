/*
 * Defines the agent side of the data server protocol. For each connection it sends one session
 * creation request, records the accepted session in LAST_SESSION_KEEPER, and dispatches the
 * server's own requests to ControlRequestDispatcher. That shared session reference ties the parts
 * together: TIMEOUT_PROVIDER reads its keep-alive value and the status methods test it for null. A
 * one-second timer clears it once the connection drops, and closes the connection when the
 * identity or options in ConfigCache no longer match the session. The timer starts in the static
 * initializer, so it runs from the moment the class loads.
 */
package aries.control.nio;

import aries.base.AgentSendPriority;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.AESBytesSerializerKeeper;
import aries.control.AgentNetworkThreadManager;
import aries.control.handler.AgentTextControl;
import aries.control.handler.ControlRequestDispatcher;
import aries.lang.BYTE;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.net.NotAvailableCommandException;
import aries.nio.CommandFailureReceiveHandler;
import aries.nio.CommandFailureSendTarget;
import aries.nio.CommandProtocol;
import aries.nio.CommandResponseSendTarget;
import aries.nio.ConnectionHandle;
import aries.nio.RequestFailHandler;
import aries.nio.TimeoutProvider;
import aries.util.AESBytesFromBytes;
import aries.util.StrictMap;

import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class AgentProtocol {
    /**
     * Holds the current session or null. A successful creation response sets it, and the expiry
     * timer clears it.
     */
    public final static AtomicReference<DataServerSession> LAST_SESSION_KEEPER
            = new AtomicReference<>(null);

    /**
     * Uses the keep-alive timeout the server sent for the current session. With no session, or
     * when the server sent none (stored as 0), it falls back to 10000.
     */
    static final TimeoutProvider TIMEOUT_PROVIDER = () -> {
        DataServerSession session = getSessionOrNull();
        if (session != null) {
            if (session.keepAliveTimeOutOrZero != 0L) {
                return session.keepAliveTimeOutOrZero;
            }
        }
        return 10000L;
    };

    public final static CommandProtocol<AgentSendPriority> INSTANCE;

    static {
        // Started before INSTANCE is built, so the expiry check already runs while no connection
        // exists; it returns early while the session is null.
        startSessionExpiringTimer();
        // Called with a connection's handle and request target. getDomainId passes isLoaded to
        // Assertion.check, so this expects ConfigCache to be initialized already.
        INSTANCE = (connectionHandle, requestSendTarget) -> {
            short requestDomainId = AgentIdentityConfigProxy.getDomainId();
            // The requested domain and instance ids are captured here so the response callback can
            // compare them with the id the server assigns.
            short requestInstanceIdOrN1 = AgentIdentityConfigProxy.getInstanceIdOrN1();
            String agentLocalAddress = connectionHandle.getConnectionInfo().localAddress;
            TMAP map = SessionCreationRequestParam.create(requestDomainId, requestInstanceIdOrN1, agentLocalAddress);
            SessionCreationRequestParam.supportPreConfiguredInstanceName(map, SessionCreationRequestParam.getInstanceNameOrEmpty());
            SessionCreationRequestParam.supportNetworkSecurityKey(map);

            // session creation request
            CommandRequest req = new CommandRequest(
                    (short) 1,
                    (byte) 1,
                    map.toBytes());
            // Sent at ESSENTIAL_LOW with a 60000 timeout. The response callback, the timeout
            // handler and the failure handler passed below together decide whether the connection
            // stays open.
            requestSendTarget.enqueue(AgentSendPriority.ESSENTIAL_LOW, req, 60000, response -> {
                        // The response body's first value, read from offset 0, is a TMAP holding
                        // result and the other keys read below.
                        TMAP bodyMap = (TMAP) TypeUtil.next(response.nullableBody, 0);
                        if (StrictMap.getString(bodyMap, "result")
                                .equals("SUCCESS")) {
                            // The server may assign an instance id other than the requested one;
                            // the configured instance id is then replaced by the assigned one.
                            short assignedInstanceId = StrictMap.getShort(bodyMap, "assignedInstanceId");
                            // The session captures the encryption and statistics options from
                            // ConfigCache at this moment; the expiry timer later compares them
                            // with the live values.
                            DataServerSession session = new DataServerSession(requestDomainId, assignedInstanceId,
                                    connectionHandle, requestSendTarget, getKeepAliveTimeoutOrZero(bodyMap),
                                    ConfigCache.getBoolean("enable_network_encrypt"), getServerVersion(bodyMap),
                                    isIgnoreAgentConfigFile(bodyMap), ConfigCache.getBoolean("collect_statistic_on_agent"));
                            // Publishing the session makes isConnected true and lets
                            // TIMEOUT_PROVIDER use the server's keep-alive value.
                            LAST_SESSION_KEEPER.set(session);
                            String msg = "Data server session is created. connection=" + connectionHandle.getConnectionInfo();
                            msg = addServerVersion(bodyMap, msg);
                            msg = ignoreAgentConfigFile(bodyMap, msg);
                            Logger.info("I013", msg);
                            updateInstanceIdIfNeed(requestInstanceIdOrN1, assignedInstanceId);
                            // AgentTextControl.reset runs on the sequential IO processor, wrapped
                            // so that a RuntimeException from it is only logged.
                            startInitializeJobs();
                        } else {
                            String rejectReason = StrictMap.getString(bodyMap, "reason");
                            String msg = "Cannot create data server session. Rejected by data server. reason=" + rejectReason;
                            msg = addServerVersion(bodyMap, msg);
                            Logger.info("I013", msg);
                            // A rejection closes this connection, and the loop in
                            // DataServerConnectingThread then makes a new attempt after its delay.
                            connectionHandle.requestToClose(msg);
                            // Even on rejection the server may name an instance id, and it is
                            // still applied through updateInstanceIdIfNeed.
                            if (bodyMap.containsKey("assignedInstanceId")) {
                                short assignedInstanceId = StrictMap.getShort(bodyMap, "assignedInstanceId");
                                updateInstanceIdIfNeed(requestInstanceIdOrN1, assignedInstanceId);
                            }
                        }
                    }, createStubbornRequestFailHandler(connectionHandle), createStubbornCommandFailHandler(connectionHandle)
            );

            // Handler for requests the data server sends on this connection. The requestor's
            // timeout is ignored, and the work is handed off at once.
            return (requestFromDataServer, requestorsTimeOut, responseSendTarget, failureSendTarget) -> {
                startHandlingRequestFromDataServer(requestFromDataServer, responseSendTarget, failureSendTarget);
            };
        };
    }

    private AgentProtocol() {
    }

    /**
     * A missing key yields 0, which TIMEOUT_PROVIDER treats as no server value.
     */
    private static long getKeepAliveTimeoutOrZero(TMAP map) {
        if (map.containsKey("keepAliveTimeout")) {
            return StrictMap.getLong(map, "keepAliveTimeout");
        } else {
            return 0L;
        }
    }

    private static String addServerVersion(TMAP map, String msg) {
        return msg + ", serverVersion=" + getServerVersion(map);
    }

    private static String ignoreAgentConfigFile(TMAP map, String msg) {
        return msg + ", ignoreAgentConfigFile=" + isIgnoreAgentConfigFile(map);
    }


    /**
     * An empty version string is logged and stored as Unknown.
     */
    private static String getServerVersion(TMAP map) {
        String v = StrictMap.getString(map, "dataServerVersionOrEmpty");
        return v.isEmpty() ? "Unknown" : v;
    }

    public static boolean disConnected() {
        return LAST_SESSION_KEEPER.get() == null;
    }

    public static boolean isConnected() {
        return LAST_SESSION_KEEPER.get() != null;
    }

    public static DataServerSession getSessionOrNull() {
        return LAST_SESSION_KEEPER.get();
    }
    
    /**
     * False when there is no session; otherwise the flag the server sent when the session was
     * created.
     */
    public static boolean isIgnoreAgentConfigFile() {
        return LAST_SESSION_KEEPER.get() != null && LAST_SESSION_KEEPER.get().isIgnoreAgentConfigFile;
    }

    /**
     * The flag arrives as a BYTE, and a missing key counts as false.
     */
    private static boolean isIgnoreAgentConfigFile(TMAP map) {
        if (map.containsKey("ignoreAgentConfigFile")) {
            return ((BYTE)map.get("ignoreAgentConfigFile")).isTrue();
        } else {
            return false;
        }
    }

    private static void startSessionExpiringTimer() {
        // Repeats with a 1000 break, starting after 1000, on the fast timer processor.
        AgentNetworkThreadManager.SCHEDULER.scheduleInfiniteRepeatedJobWithTimeBreak(
                1000L, 1000L, AgentNetworkThreadManager.FAST_TIMER_JOB_PROCESSOR, () -> {
                    DataServerSession sessionOrNull = LAST_SESSION_KEEPER.get();
                    if (sessionOrNull == null) {
                        return;
                    }
                    // compareAndSet clears the reference only if it still holds this session, so a
                    // newer session published in the meantime is kept.
                    if (!sessionOrNull.handle.isConnected()) {
                        Logger.info("I013", "Data server session is expired. reason=" + sessionOrNull.handle.getCloseReasonOrNull());
                        LAST_SESSION_KEEPER.compareAndSet(sessionOrNull, null);
                    }

                    // Each check below closes the connection when the live configuration no longer
                    // matches the values the session was created with. The connecting loop then
                    // opens a new connection, whose creation request carries the current values.
                    if (sessionOrNull.sid != AgentIdentityConfigProxy.getDomainId()
                            || sessionOrNull.instanceId != AgentIdentityConfigProxy.getInstanceIdOrN1()) {
                        sessionOrNull.handle.requestToClose(
                                String.format("Domain id or Instance id is changed (%d,%d)->(%d,%d)",
                                        sessionOrNull.sid, sessionOrNull.instanceId,
                                        AgentIdentityConfigProxy.getDomainId(), AgentIdentityConfigProxy.getInstanceIdOrN1())
                        );
                    }

                    // Disabling the agent also ends the loop in DataServerConnectingThread, which
                    // runs only while enable() is true.
                    if (sessionOrNull.handle.isConnected() && !StrictAssociateBaseConfigValue.enable()) {
                        sessionOrNull.handle.requestToClose(
                                String.format("Agent enable option set to false (%d,%d)",
                                        sessionOrNull.sid, sessionOrNull.instanceId)
                        );
                    }

                    boolean enableNetworkEncrypt = ConfigCache.getBoolean("enable_network_encrypt");
                    if (sessionOrNull.enableNetworkEncrypt != enableNetworkEncrypt) {
                        sessionOrNull.handle.requestToClose(
                                String.format("Network encrypt option is changed %s->%s)",
                                              sessionOrNull.enableNetworkEncrypt, enableNetworkEncrypt)
                        );
                    }

                    boolean collectStatisticOnAgent = ConfigCache.getBoolean("collect_statistic_on_agent");
                    if (sessionOrNull.collectStatisticOnAgent != collectStatisticOnAgent) {
                        sessionOrNull.handle.requestToClose(
                                String.format("Collect statistic on agent option is changed %s->%s)",
                                              sessionOrNull.collectStatisticOnAgent, collectStatisticOnAgent)
                        );
                    }
                }
        );
    }

    private static void startInitializeJobs() {
        AgentNetworkThreadManager.SEQUENTIAL_IO_JOB_PROCESSOR.execute(CrashCatchingRunnable.wrap(
                AgentTextControl::reset
        ));
    }

    private static void updateInstanceIdIfNeed(short requestInstanceIdOrN1, short assignedInstanceId) {
        AgentIdentityConfigProxy.updateInstanceIdIfNeed(requestInstanceIdOrN1, assignedInstanceId);
    }

    private static void startHandlingRequestFromDataServer(CommandRequest request,
                                                           CommandResponseSendTarget responseSendTarget,
                                                           CommandFailureSendTarget failureSendTarget
    ) {
        // The request is handled on the sequential IO processor, not on the thread that delivered
        // it.
        AgentNetworkThreadManager.SEQUENTIAL_IO_JOB_PROCESSOR.execute(() -> {
            try {
                byte[] response = ControlRequestDispatcher.getInstance().process(request);
                // A null result becomes a response with no body. Otherwise the bytes go through
                // wrapIfPossible with whatever serializer getOrNull returns, which may be null.
                responseSendTarget.enqueue(new CommandResponse(response == null ? null : AESBytesFromBytes.wrapIfPossible(AESBytesSerializerKeeper.getOrNull(), response)));
            } catch (NotAvailableCommandException e) {
                // Unknown commands and internal errors are reported back as failures. Padding and
                // block size errors are only logged, and neither a response nor a failure is
                // enqueued for them.
                failureSendTarget.enqueNotAvailableKey();
            } catch (RuntimeException e) {
                Logger.debug("I013", e);
                failureSendTarget.enqueInternalError();
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                Logger.info(e);
            }
        });
    }


    private static RequestFailHandler createStubbornRequestFailHandler(ConnectionHandle conn) {
        return new RequestFailHandler() {
            // A timed-out creation request closes the connection; if the connection is already
            // closed, there is nothing left to do.
            public void handleTimeOut() {
                conn.requestToClose("Session creation request is time out");
            }

            public void handleClosed() {
            }
        };
    }

    private static CommandFailureReceiveHandler createStubbornCommandFailHandler(ConnectionHandle conn) {
        return new CommandFailureReceiveHandler() {
            // The server answered the creation command with a failure, and either kind of failure
            // ends the connection.
            @Override
            public void handleNotAvailableKey() {
                conn.requestToClose("Agent session creation command is not supported on server");
            }

            @Override
            public void handleInternalError() {
                conn.requestToClose("Agent's internal error");
            }
        };
    }

}
