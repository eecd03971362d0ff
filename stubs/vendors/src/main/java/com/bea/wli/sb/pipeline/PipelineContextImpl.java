package com.bea.wli.sb.pipeline;

/** Stand-in: Oracle Service Bus can't be had here; execute runs the message through processMessage. */
public class PipelineContextImpl {
    public String getServiceRef() {
        return "ProxyService OrderService";
    }

    public String getPipelineName() {
        return "request";
    }

    public void execute(Object router, Object messageContext) {
        processMessage(messageContext);
    }

    private void processMessage(Object messageContext) {
    }
}
