package aries.nio;

import aries.net.CommandRequest;

public interface CommandRequestReceiveHandler<T> {

    void handle(CommandRequest request, int requestorsTimeOut, CommandResponseSendTarget<T> responseSendTarget, CommandFailureSendTarget failureSendTarget);
}
