/*
 * Sends raw data as command 722, level 2, to the current data server session and blocks until a
 * response arrives or the request times out. Encryption, when requested, happens through the
 * blocking getEncrypt first. Every failure, including a missing response, is caught and logged, so
 * callers get no result and no exception.
 */
package aries.control.net;

import aries.base.AgentSendPriority;
import aries.control.nio.AgentProtocol;
import aries.control.nio.DataServerSession;
import aries.logger.CommonLogger;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.nio.BlockingRequestUtil;
import aries.nio.CommandRequestSendTarget;
import aries.nio.InternalErrorException;
import aries.nio.InvalidSessionStatusException;
import aries.nio.ResponseTimeOutException;

import java.io.IOException;

public class SyncAgentDataSender {
	public static void sendIfSessionExist(AgentSendPriority priority, byte[] original, boolean encrypt) {
		try {
			final DataServerSession session = AgentProtocol.getSessionOrNull();
			if (session == null) {
				// With no session, the call returns silently without sending.
				return;
			}
			sendAndWait(priority, session.requestTarget, encrypt ? SequentialBytesEncryptionProcessor.getEncrypt(original) : original);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before logging so that callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			CommonLogger.warn("Cannot send data. reason=" + e);
		} catch (Exception e) {
			CommonLogger.warn("Cannot send data. reason=" + e);
		}
	}

	private static void sendAndWait(AgentSendPriority priority, final CommandRequestSendTarget<AgentSendPriority> requestTarget, byte[] rawDataBytes)
		throws ResponseTimeOutException, IOException, NotAvailableCommandException, InternalErrorException, InvalidSessionStatusException, InterruptedException {
		// The timeout value of 10000 is passed through to BlockingRequestUtil, and the response
		// content is not used.
		BlockingRequestUtil.receiveResponse(new CommandRequest((short) 722, (byte) 2, rawDataBytes), 10000, requestTarget, priority);
	}
}
