package aries.util;

/**
 * Raw data parts shared by the control and the runtime modules.
 */
public class CommonRawDataMarshaller {
    private CommonRawDataMarshaller() {
    }

    /**
     * The error of a transaction or of a profile: [error type int16][message text key, shrank int32].
     */
    public static ImmutableByteArray marshallErrorDetail(short errorType, int messageTextKeyOrZero) {
        return ByteArrayListMarshaller.marshall(Int16Marshaller.marshall(errorType),
                ShrankInt32Marshaller.marshall(messageTextKeyOrZero));
    }
}
