package aries.nio;

public interface SelectorEventListener {

    void onSelectStart();

    void onSelectEnd();
}
