/*
 * Keeps one shared AES byte serializer for the process. initialize() replaces it with a new one
 * keyed by SecureRandomGenerator.randomUUID(16) when enable_network_encrypt is set, and
 * getOrNull() returns whatever is current.
 */
package aries.control;

import aries.base.config.ConfigCache;
import aries.util.AESBytesSerialization;
import aries.util.AESBytesSerializationFactory;
import aries.util.SecureRandomGenerator;

import java.util.concurrent.atomic.AtomicReference;

public class AESBytesSerializerKeeper {

    private AESBytesSerializerKeeper() { }

    private static final AtomicReference<AESBytesSerialization> INSTANCE = new AtomicReference<>();

    public static void initialize() {
        if (ConfigCache.getBoolean("enable_network_encrypt")) {
            INSTANCE.set(AESBytesSerializationFactory.create(SecureRandomGenerator.randomUUID(16)));
        } else {
            // Clearing matters on a repeat initialize: with encryption turned off, any serializer
            // built earlier is dropped, and getOrNull then returns null.
            INSTANCE.set(null);
        }
    }

    public static AESBytesSerialization getOrNull() {
        return INSTANCE.get();
    }

}
