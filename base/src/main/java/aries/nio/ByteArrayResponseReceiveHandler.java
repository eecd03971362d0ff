package aries.nio;

import aries.util.ImmutableByteArray;

public interface ByteArrayResponseReceiveHandler {

    void handle(ImmutableByteArray response);
}
