package aries.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the agent sends with AES/CBC/PKCS5Padding. The data server receives the key (secureKey, 16
 * characters) in the session creation request; the same 16 key bytes are the initialisation vector.
 */
public class AESBytesSerialization {
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public final String secureKey;
    private final Cipher cipher;

    AESBytesSerialization(String secureKey) {
        this.secureKey = secureKey;
        byte[] key = secureKey.getBytes(StandardCharsets.UTF_8);
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid AES key: " + e.getMessage(), e);
        }
    }

    /**
     * Called from the network threads of the control module, so one call at a time.
     */
    public synchronized byte[] serialize(byte[] original) throws BadPaddingException, IllegalBlockSizeException {
        return cipher.doFinal(original);
    }
}
