package aries.util;

public class ImmutableListMarshaller {
    private ImmutableListMarshaller() {
    }

    /**
     * Marshalls each item with itemMarshaller into a byte array list (see ByteArrayListMarshaller).
     */
    public static <T> Marshaller<ImmutableList<T>> wrap(final Marshaller<T> itemMarshaller) {
        return list -> {
            ImmutableByteArray[] items = new ImmutableByteArray[list.getCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = itemMarshaller.marshall(list.getItem(i));
            }
            return ByteArrayListMarshaller.marshall(items);
        };
    }
}
