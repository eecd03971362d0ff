package aries.util;

import java.util.function.Consumer;

/**
 * Shared consumer that discards every string given to it.
 */
public class EmptyStringConsumer {
    public static final Consumer<String> INSTANCE = (v) -> {
    };

    private EmptyStringConsumer() {
    }

}
