/*
 * Adds a one-byte marker to every array exchanged: 0x00 in front of application data, and a lone
 * 0x01 as a keep-alive. A repeating timer sets a shared flag and reserves sending each time it
 * fires. The send path gives the keep-alive priority over pending data. The receive path strips
 * the marker and forwards only data arrays to the wrapped handler.
 */
package aries.nio;

import aries.util.ImmutableByteArray;
import aries.util.ManagedScheduler;
import aries.util.MergedImmutableByteArray;
import aries.util.SingleElementImmutableByteArray;
import aries.util.SubImmutableByteArray;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * サーバでの待機(Accept)時のアイドルタイムアウト設定で無通信でも必ず通信があるようにする機能を付与する
 * ByteArrayExchangingProtocol インターフェースのデコレータ
 */
public class KeepAliveSignallingDecorator {

    private static final ImmutableByteArray MARK_PART_AS_DATA = SingleElementImmutableByteArray.create((byte) 0x00);
    private static final ImmutableByteArray MARK_PART_AS_KEEP_ALIVE = SingleElementImmutableByteArray.create((byte) 0x01);

    private KeepAliveSignallingDecorator() {
    }

    /**
     * サーバでの待機(Accept)時のアイドルタイムアウト設定で無通信でも必ず通信があるようにする機能を付与する
     * @param original
     * @param keepAlivePeriod
     * @param scheduler
     * @param signallingExecutor
     * @return
     */
    public static ByteArrayExchangingProtocol wrap(ByteArrayExchangingProtocol original, long keepAlivePeriod, ManagedScheduler scheduler, Executor signallingExecutor) {

        return (ConnectionHandle handle, SendingReserveTarget sendingReserveTarget) -> {

            // Shared between the timer thread and the send path; several firings before the next
            // send collapse into a single keep-alive.
            AtomicBoolean keepAliveExpired = new AtomicBoolean(false);
            //周期的にキープアライブの送信を予約する
            scheduler.schedule(keepAlivePeriod, signallingExecutor, new Runnable() {
                @Override
                public void run() {
                    keepAliveExpired.set(true);
                    // Reserved even when the wrapped handler has no data, so that a keep-alive
                    // still goes out on an idle connection.
                    sendingReserveTarget.reserve();///KeepAlive送信処理なので常にキャンセルせず予約する。

                    if (handle.isConnected()) {
                        //接続中のみ周期タイマーを再開する
                        scheduler.schedule(keepAlivePeriod, signallingExecutor, this);
                    }
                }
            });

            ByteArrayExchangingProtocolHandler originalHandler = original.handleNewConnectionAndGetHandler(handle, sendingReserveTarget);

            return new ByteArrayExchangingProtocolHandler() {

                //送信
                @Override
                public boolean hasMoreArrayToSend() {
                    return keepAliveExpired.get() || originalHandler.hasMoreArrayToSend();
                }

                @Override
                public ImmutableByteArray popArrayToSend() {
                    // getAndSet clears the flag atomically, so each setting yields one keep-alive.
                    // Example: flag set with data pending, the first pop returns {0x01} and the
                    // next returns 0x00 followed by the data.
                    if (keepAliveExpired.getAndSet(false)) {
                        //キープアライブ送信分
                        return MARK_PART_AS_KEEP_ALIVE;
                    } else {
                        //データ送信分
                        ImmutableByteArray markPart = MARK_PART_AS_DATA;
                        // Reached only when no keep-alive is due, so the caller must have seen
                        // hasMoreArrayToSend true because of the wrapped handler.
                        ImmutableByteArray dataPart = originalHandler.popArrayToSend();
                        return MergedImmutableByteArray.create(markPart, dataPart);
                    }
                }

                //受信
                @Override
                public void handleReceivedArray(ImmutableByteArray data) {

                    AssertReceivedArraySize.check(data, 1);
                    byte mark = data.get(0);

                    //データ以外(キープアライブ)は何もしない
                    if (mark == MARK_PART_AS_DATA.get(0)) {
                        ImmutableByteArray dataPart = SubImmutableByteArray.createWrapped(data, 1, data.length() - 1);
                        originalHandler.handleReceivedArray(dataPart);
                    }
                }
            };
        };
    }
}
