package com.bea.wli.sb.pipeline;

/** Stand-in: Oracle Service Bus can't be had here; execute runs the message through processMessage. */
public class PipelineContextImpl {
    private final String serviceRef;
    private final String pipelineName;

    public PipelineContextImpl(String serviceRef, String pipelineName) {
        this.serviceRef = serviceRef;
        this.pipelineName = pipelineName;
    }

    public String getServiceRef() {
        return serviceRef;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public void execute(Object router, Object messageContext) {
        processMessage(messageContext);
    }

    private void processMessage(Object messageContext) {
    }
}
