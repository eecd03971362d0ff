/*
 * Sends command 722 to the current data server session without waiting for a reply. When
 * encryption is requested, the data is first handed to the encryption executor, and the enqueue
 * happens from that executor's thread. Failure callbacks either close the session or log at debug
 * level.
 */
package aries.control.net;

import aries.base.AgentSendPriority;
import aries.base.log.Logger;
import aries.control.nio.AgentProtocol;
import aries.control.nio.DataServerSession;
import aries.net.CommandRequest;
import aries.nio.CommandFailureReceiveHandler;
import aries.nio.RequestFailHandler;

public class AsyncAgentDataSender {
	private AsyncAgentDataSender() {}

	protected static boolean sendIfSessionExist(AgentSendPriority priority, byte level2, byte[] original, boolean encrypt) {
		final DataServerSession session = AgentProtocol.getSessionOrNull();
		// Without a session, nothing is queued and false is returned.
		if (session == null) {
			return false;
		}
		if (encrypt) {
			// true is returned before encryption finishes. If encryption fails, the consumer is
			// never called and nothing is enqueued.
			SequentialBytesEncryptionProcessor.processWithEncrypt(original, v -> enqueueAgentDataPutRequest(priority, session, new CommandRequest((short) 722, level2, v)));
		} else {
			enqueueAgentDataPutRequest(priority, session, new CommandRequest((short) 722, level2, original));
		}
		return true;
	}

	protected static void enqueueAgentDataPutRequest(AgentSendPriority priority, DataServerSession session, final CommandRequest request) {
		// Uses timeout 0 and ignores both the response and timeout or close events.
		session.requestTarget.enqueue(priority, request, 0, response -> {},
			new RequestFailHandler() {
				@Override public void handleTimeOut() {}
				@Override public void handleClosed() {}
			},
			new CommandFailureReceiveHandler() {
				@Override
				public void handleNotAvailableKey() {
					// An unknown command key makes the agent ask to close the session.
					session.handle.requestToClose("Not Available Command: " + request.toString());
				}

				@Override
				public void handleInternalError() {
					Logger.debug("I013", "Data server internal error. See data server's log");
				}

				@Override
				public void handleInvalidSessionStatus() {
					Logger.debug("I013", "Invalid session status.");
				}
			});
	}
}
