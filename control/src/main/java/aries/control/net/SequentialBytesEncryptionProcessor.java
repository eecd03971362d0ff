/*
 * Encrypts bytes with the registered AES serializer on the shared NETWORK_ENCRYPTION_PROCESSOR
 * executor. getEncrypt blocks for the result, while processWithEncrypt hands it to a callback.
 * Both paths assume AESBytesSerializerKeeper.getOrNull() is non-null when called.
 */
package aries.control.net;

import aries.control.AESBytesSerializerKeeper;
import aries.control.ControlModuleExecutors;
import aries.logger.CommonLogger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SequentialBytesEncryptionProcessor {
	private SequentialBytesEncryptionProcessor() {}

	public static byte[] getEncrypt(byte[] original) {
		try {
			// Waits at most 5 seconds. A timeout, interruption or encryption error is logged and
			// gives null.
			return (byte[]) ControlModuleExecutors.NETWORK_ENCRYPTION_PROCESSOR.submit(() ->
				AESBytesSerializerKeeper.getOrNull().serialize(original))
				.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			CommonLogger.warn("Cannot encrypt data. reason=" + e.getMessage());
			return null;
		}
	}

	public static void processWithEncrypt(byte[] original, Consumer<byte[]> encryptBytesConsumer) {
		// Runs asynchronously and returns immediately. On a padding or block-size error, the
		// failure is only logged and the consumer is not called.
		ControlModuleExecutors.NETWORK_ENCRYPTION_PROCESSOR.execute(() -> {
			try {
				final byte[] encrypt = AESBytesSerializerKeeper.getOrNull().serialize(original);
				encryptBytesConsumer.accept(encrypt);
			} catch (BadPaddingException | IllegalBlockSizeException e) {
				CommonLogger.warn("Cannot encrypt data. reason=" + e.getMessage());
			}
		});
	}
}
