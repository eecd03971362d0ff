package aries.nio;

public interface SendQueueManagerFactory<T> {

    SendQueueManager<T> create();
}
