package aries.base.vm;

/**
 * A traced socket stream ({@link SocketInputStream}, {@link SocketOutputStream}).
 */
public interface SocketStream {
    boolean isClosed();
}
