package aries.util;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class MarshallerTest {

    private static byte[] bytes(ImmutableByteArray a) {
        return BytesFromImmutableByteArray.create(a);
    }

    @Test
    void fixedAndShrankIntegersAreBigEndianOfTheirLength() {
        assertArrayEquals(new byte[] { -128, 0 }, bytes(Int16Marshaller.marshall(Short.MIN_VALUE)));
        assertArrayEquals(new byte[] { 0, 0, 1, 44 }, bytes(Int32Marshaller.marshall(300)));
        assertEquals(1.25f, Float.intBitsToFloat(ByteUtil.getint(bytes(Float32Marshaller.marshall(1.25f)), 0)));
        assertArrayEquals(new byte[] { 7 }, bytes(ByteMarshaller.marshall((byte) 7)));
        // shrank: the fewest bytes that hold the value, none for 0
        assertEquals(0, ShrankInt64Marshaller.marshall(0).length());
        assertArrayEquals(new byte[] { -128 }, bytes(ShrankInt32Marshaller.marshall(-128)));
        assertArrayEquals(new byte[] { 0, -128 }, bytes(ShrankInt32Marshaller.marshall(128)));
        assertArrayEquals(new byte[] { -128, 0, 0, 0, 0, 0, 0, 0 }, bytes(ShrankInt64Marshaller.marshall(Long.MIN_VALUE)));
    }

    @Test
    void listOfItemsOfAnyLengthIsCountThenLengthAndBytesOfEach() {
        ImmutableByteArray list = ByteArrayListMarshaller.marshall(ShrankInt32Marshaller.marshall(0),
                NullableMarshaller.marshall(StringMarshaller.INSTANCE, "é"),
                ImmutableListMarshaller.wrap(ShrankInt32Marshaller.INSTANCE).marshall(ImmutableListUsingArray.wrap(new Integer[] { 5 })));
        byte[] expected = { 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 3, 1, (byte) 0xC3, (byte) 0xA9,
                0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 1, 5 };
        assertArrayEquals(expected, bytes(list));
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], list.get(i));
        assertArrayEquals(Arrays.copyOfRange(expected, 9, 20),
                bytes(SubImmutableByteArray.createWrapped(list, 9, 11)));
    }

    @Test
    void aesSerialisationDecryptsWithTheKeySentToTheDataServer() throws Exception {
        AESBytesSerialization aes = AESBytesSerializationFactory.create(SecureRandomGenerator.randomUUID(16));
        byte[] original = "record body".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AESBytesFromBytes.wrapIfPossible(aes, original);
        assertFalse(Arrays.equals(original, encrypted));
        assertArrayEquals(encrypted, aes.serialize(original));

        byte[] key = aes.secureKey.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertArrayEquals(original, cipher.doFinal(encrypted));
        assertSame(original, AESBytesFromBytes.wrapIfPossible(null, original));
    }
}
