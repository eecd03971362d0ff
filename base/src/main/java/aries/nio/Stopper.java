package aries.nio;

public interface Stopper {

    boolean isRequested();
}
