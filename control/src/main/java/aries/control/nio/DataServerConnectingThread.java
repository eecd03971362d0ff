/*
 * Runs the agent's connection loop to the data server. It waits until configuration is loaded and
 * saved, then connects, serves the connection through AgentProtocol and
 * AgentSendQueueManagerFactory, and retries four seconds after each attempt ends. The protocol
 * object is built once and reused for every connection. A closed connection or a failed connect
 * only leads to another attempt. The loop ends when the agent is disabled, when the thread is
 * interrupted, or when a RejectedExecutionException or an exception outside the per-connection
 * handling escapes.
 */
package aries.control.nio;

import aries.base.AgentSendPriority;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.AESBytesSerializerKeeper;
import aries.control.AgentNetworkThreadManager;
import aries.control.Configure;
import aries.nio.ByteStreamClient;
import aries.nio.ByteStreamProtocol;
import aries.nio.ConnectFailException;
import aries.nio.StopperV3;
import aries.nio.j5.CommonProtocol;
import aries.util.ElapsedTimeCalculator;
import aries.util.RUNCTR;

import java.net.InetSocketAddress;
import java.util.concurrent.RejectedExecutionException;

public class DataServerConnectingThread implements Runnable {
    private static final ElapsedTimeCalculator ELAPSED_TIME_CALCULATOR = new ElapsedTimeCalculator(
            AgentNetworkThreadManager.SCHEDULER, AgentNetworkThreadManager.FAST_TIMER_JOB_PROCESSOR);

    @Override
    public void run() {
        final ByteStreamProtocol protocol = CommonProtocol.wrap(AgentProtocol.INSTANCE,
                AgentSendQueueManagerFactory.INSTANCE,
                AgentProtocol.TIMEOUT_PROVIDER, AgentNetworkThreadManager.SCHEDULER,
                AgentNetworkThreadManager.FAST_TIMER_JOB_PROCESSOR,
                AgentSendPriority.ESSENTIAL_LOW,
                ELAPSED_TIME_CALCULATOR);
        try {
            while (true) {
                // Polls once per second. availableSecurity saves the configuration on every poll,
                // so the save is retried until it succeeds.
                if (availableSecurity() && AgentIdentityConfigProxy.isLoaded()) {
                    break;
                } else {
                    RUNCTR.sleep(1000);
                }
            }
            Logger.info("I013", "Agent network thread warming up...");
            Logger.info("I013", "Nio connection timeout = " + ConfigCache.getInt("nio_connection_timeout") + "ms");
            Logger.info("I013", "Nio selection timeout = " + ConfigCache.getInt("nio_selection_timeout") + "ms");
            NetworkMonitor.startLogIfEnabled();

            // Re-checked after each attempt and its delay, so disabling the agent ends the loop at
            // the next round.
            while (StrictAssociateBaseConfigValue.enable()) {
                String finishMessage;
                try {
                    // Address and port are captured for each attempt. The stopper below compares
                    // them with the live values, so editing either one ends the current
                    // connection, and the next round uses the new target.
                    final String requestAddress = AgentIdentityConfigProxy.getAddress();
                    final int requestPort = AgentIdentityConfigProxy.getPort();
                    // Initialized again before each connect attempt.
                    AESBytesSerializerKeeper.initialize();
                    ByteStreamClient.run(AgentNetworkThreadManager.NETWORK_IO_PROCESSOR,
                            new InetSocketAddress(requestAddress, requestPort),
                            ConfigCache.getInt("nio_connection_timeout", 8000),
                            ConfigCache.getInt("nio_selection_timeout", 100),
                            protocol, new StopperV3() {
                                @Override
                                public boolean isRequested() {
                                    return isChanged();
                                }

                                private boolean isChanged() {
                                    return !requestAddress.equals(AgentIdentityConfigProxy.getAddress())
                                            || requestPort != AgentIdentityConfigProxy.getPort();
                                }
                            });
                    finishMessage = "Data server connection is closed";
                } catch (ConnectFailException e) {
                    finishMessage = "Cannot connect to data server(" + e + ")";
                } catch (SecurityException e) {
                    finishMessage = "Security exception. " + e;
                } catch (RejectedExecutionException e) {
                    // RejectedExecutionException is itself a RuntimeException, so it is caught
                    // here first and rethrown. The outer handler then ends the thread instead of
                    // retrying it as a connection error.
                    throw e;
                } catch (RuntimeException e) {
                    Logger.info("I013", e);
                    finishMessage = "Data server connection error(" + e + ")";
                }

                // A 4000 ms pause follows every attempt, whatever ended it.
                final long sleepTime = 1000 * 4;
                Logger.info("I013", String.format("%s, retry after %dms", finishMessage, sleepTime));
                Thread.sleep(sleepTime);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so whoever owns this thread can still see it, and the
            // loop exits.
            Thread.currentThread().interrupt();
        } catch (RejectedExecutionException e) {
        } catch (RuntimeException e) {
            Logger.info("I013", e);
        }
    }

    private boolean availableSecurity() {
        // Marks the cache as modified so that saveConfig writes it; the result of that save
        // decides readiness.
        ConfigCache.setModified(true);
        return Configure.getInstance().saveConfig();
    }
}
