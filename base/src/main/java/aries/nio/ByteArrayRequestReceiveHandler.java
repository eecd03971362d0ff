package aries.nio;

import aries.util.ImmutableByteArray;

public interface ByteArrayRequestReceiveHandler<T> {

    void handle(ImmutableByteArray request, int requestorsTimeOut, ByteArrayResponseSendTarget<T> responseSendTarget);
}
