package aries.util;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/**
 * Shared consumer that silently discards every InvocationTargetException, for calls that require a
 * handler.
 */
public class EmptyExceptionConsumer {
    public static final Consumer<InvocationTargetException> INSTANCE = (v) -> {
    };

    private EmptyExceptionConsumer() {
    }

}
