package aries.control.tracer.impl.deploy;

import aries.base.Parameter;
import aries.lang.record.DeployEvent;

/**
 * One deployment as seen by the deploy hook: the event, the arguments of the hooked method and, once it returned,
 * its return value.
 */
public class DeployEventWithParameterAndReturn {

    public final DeployEvent deployEvent;
    public final Parameter parameter;
    private Object returnValue;

    public DeployEventWithParameterAndReturn(DeployEvent deployEvent, Parameter parameter) {
        this.deployEvent = deployEvent;
        this.parameter = parameter;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public String toString() {
        return "DeployEventWithParameterAndReturn(" + deployEvent + ", " + parameter + ", " + returnValue + ")";
    }
}
