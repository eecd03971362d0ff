package aries.util;

public class EmptyImmutableByteArray {
    public static final ImmutableByteArray INSTANCE = ImmutableByteArrayFromBytes.wrap(new byte[0]);

    private EmptyImmutableByteArray() {
    }
}
