package aries.nio;

public interface TimeoutProvider {

    long getTimeout();
}
