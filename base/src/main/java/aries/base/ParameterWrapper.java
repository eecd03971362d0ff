package aries.base;

/**
 * The arguments of a patched call as the adapters (IAdapter*) see them.
 */
public class ParameterWrapper {

    private final Parameter parameter;

    public ParameterWrapper(Parameter parameter) {
        this.parameter = parameter;
    }

    public Object get(int index) {
        return parameter != null ? parameter.get(index) : null;
    }

    public Object getThis() {
        return parameter != null ? parameter.getThis() : null;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public String getParameterOrder() {
        return parameter != null ? parameter.getParamOrder() : null;
    }
}
