package aries.nio;

public interface CrashHandler {

    void handle(RuntimeException e);
}
