package aries.util;

public class NullableMarshaller {

	public static final ImmutableByteArray NULL = EmptyImmutableByteArray.INSTANCE;

	private NullableMarshaller() {

	}

	/**
	 * null encodes as zero bytes, and a non-null value as marker byte 1 followed by its bytes, so
	 * a non-null value always yields at least one byte.
	 */
	public static <T> ImmutableByteArray marshall(Marshaller<T> nonNullMarshaller, T nullable) {

		if (nullable == null) {
			return NULL;
		}

		ImmutableByteArray valuePart = nonNullMarshaller.marshall(nullable);

		return marshallNonNull(valuePart);
	}

	public static ImmutableByteArray marshallNonNull(ImmutableByteArray valuePart) {
		ImmutableByteArray existMarkPart = SingleElementImmutableByteArray.create((byte) 1);
		return MergedImmutableByteArray.create(existMarkPart, valuePart);
	}
}
