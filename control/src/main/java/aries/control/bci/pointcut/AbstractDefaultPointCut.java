package aries.control.bci.pointcut;

/**
 * Base of the pointcuts whose filter alone chooses the classes.
 */
public abstract class AbstractDefaultPointCut extends AbstractPointCut {

    @Override
    public void refresh() {
        filter().refresh();
    }
}
