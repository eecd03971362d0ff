/*
 * Puts a fixed face byte sequence at the head of each direction of a byte-stream connection.
 * Outgoing, every face byte is popped before any byte of the wrapped handler. Incoming, the first
 * face.length bytes are compared with the face and only later bytes reach the wrapped handler. A
 * mismatch requests closing the connection and drops every byte after it.
 */
package aries.nio;

/**
 * 接続のフェイスを交換する機能を付加した ByteStreamProtocol インターフェースのデコレータ
 */
public class FaceExchangingDecorator {

    private FaceExchangingDecorator() {
    }

    /**
     * 接続のフェイスを交換する機能を付加する
     * (受信したフェイスが一致しない場合は接続を閉じる)
     * @param originalProtocol
     * @param face フェイスデータ
     * @return
     */
    public static ByteStreamProtocol wrap(ByteStreamProtocol originalProtocol, byte[] face) {

        return (ConnectionHandle handle, SendingReserveTarget sendingReserveTarget) -> {

            ByteStreamProtocolHandler originalHandler = originalProtocol.handleNewConnectionAndGetHandler(handle, sendingReserveTarget);
            // Reserved unconditionally so that the face is sent even when the wrapped handler has
            // nothing queued yet.
            sendingReserveTarget.reserve(); //必ずデータ送信予約する (フェイスを送信したい)

            return new ByteStreamProtocolHandler() {
                //受信チェック
                int faceReceived = 0;
                boolean invalidCaught = false;

                @Override
                public void handleReceived(byte received) {
                    if (invalidCaught) {
                        return;
                    }

                    // Example with face {0x0A, 0x0B}: the first two received bytes are compared
                    // and consumed, and from the third byte on each byte is forwarded; an empty
                    // face forwards everything.
                    if (faceReceived < face.length) {
                        if (received != face[faceReceived++]) {
                            handle.requestToClose("Invalid face is detected");
                            invalidCaught = true;
                        }
                    } else {
                        originalHandler.handleReceived(received);
                    }
                }

                //送信
                int faceSent = 0;

                @Override
                public boolean hasMoreByteToSend() {
                    // Stays true while face bytes remain, even if the wrapped handler has nothing,
                    // and popNextByteToSend serves those face bytes first.
                    return originalHandler.hasMoreByteToSend() || faceSent < face.length;
                }

                @Override
                public byte popNextByteToSend() {
                    if (faceSent < face.length) {
                        return face[faceSent++];
                    }
                    return originalHandler.popNextByteToSend();
                }
            };
        };
    }
}
