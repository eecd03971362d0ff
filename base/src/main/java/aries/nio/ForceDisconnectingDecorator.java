/*
 * Wraps a byte-array exchanging protocol so that each connection notes when it last received an
 * array. A repeating scheduled check on that connection requests closing once the time since then
 * exceeds the provider's timeout. Sending passes through unchanged, and only the receive path
 * moves the shared mark, which the timer thread reads through an AtomicReference.
 */
package aries.nio;

import aries.util.ElapsedTimeCalculator;
import aries.util.ImmutableByteArray;
import aries.util.ManagedScheduler;
import aries.util.Mark;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 無通信による時間が一定を超えると接続を自動的に切断する機能を付与するデコレータ
 */
public class ForceDisconnectingDecorator {

    private ForceDisconnectingDecorator() {
    }

    /**
     * 無通信による時間が一定を超えると接続を自動的に切断する機能を付与する
     * @param original
     * @param timeoutProvider
     * @param checkingPeriod
     * @param scheduler
     * @param timerJobExecutor
     * @param elapsedTimeCalculator
     * @param reasonForForceDisconnection
     * @return
     */
    public static ByteArrayExchangingProtocol wrap(ByteArrayExchangingProtocol original, TimeoutProvider timeoutProvider, long checkingPeriod, ManagedScheduler scheduler, Executor timerJobExecutor, ElapsedTimeCalculator elapsedTimeCalculator, String reasonForForceDisconnection) {

        return (ConnectionHandle handle, SendingReserveTarget sendingReserveTarget) -> {

            // Starts at connection setup, so a connection that never receives anything is measured
            // from its creation.
            final AtomicReference<Mark> lastReadTimeKeeper = new AtomicReference<>(elapsedTimeCalculator.getCurrentMark());

            //定期無通信チェック
            scheduler.schedule(checkingPeriod, timerJobExecutor, new Runnable() {
                @Override
                public void run() {
                    long noReadDuration = lastReadTimeKeeper.get().getDuration();
                    // Read on every check, so the provider may return a different timeout from one
                    // check to the next.
                    long timeout = timeoutProvider.getTimeout();
                    if (noReadDuration > timeout) {
                        //無通信時間が一定時間を超えた場合
                        handle.requestToClose(reasonForForceDisconnection + String.format(" (%,dms)", timeout));
                    }

                    // Rescheduled only while the handle reports a connection, so the timer chain
                    // ends after the connection is gone.
                    if (handle.isConnected()) {
                        //接続中のみチェックを再開する
                        scheduler.schedule(checkingPeriod, timerJobExecutor, this);
                    }
                }
            });

            return new ByteArrayExchangingProtocolHandler() {

                final ByteArrayExchangingProtocolHandler originalHandler = original.handleNewConnectionAndGetHandler(handle, sendingReserveTarget);

                @Override
                public void handleReceivedArray(ImmutableByteArray arr) {

                    // Only received arrays reset the idle clock; sending data never does.
                    lastReadTimeKeeper.set(elapsedTimeCalculator.getCurrentMark());
                    originalHandler.handleReceivedArray(arr);
                }

                @Override
                public boolean hasMoreArrayToSend() {
                    return originalHandler.hasMoreArrayToSend();
                }

                @Override
                public ImmutableByteArray popArrayToSend() {
                    return originalHandler.popArrayToSend();
                }
            };
        };
    }
}
