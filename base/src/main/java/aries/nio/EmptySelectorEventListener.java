package aries.nio;

/**
 * A SelectorEventListener that does nothing.
 */
public class EmptySelectorEventListener implements SelectorEventListener {

    public static final SelectorEventListener INSTANCE = new EmptySelectorEventListener();

    private EmptySelectorEventListener() {
    }

    @Override
    public void onSelectStart() {
        // nothing to do
    }

    @Override
    public void onSelectEnd() {
        // nothing to do
    }
}
