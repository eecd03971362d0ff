/*
 * Builds transaction and step names from Spring Batch objects found in advice parameters or an
 * InternalContext, and stores a name with its hash on an ActiveObject. Each extractor checks the
 * object's type and falls back to "" otherwise. The public builders catch exceptions, log I001 and
 * return what was built so far, so callers always get a string. For example, a job-parameter value
 * "daily" for the configured key and a job named "importJob" give "daily:importJob"; without that
 * parameter the result is just "importJob".
 */
package aries.runtime.batch;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.context.InternalContext;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.runtime.tracer.ActiveObject;
import aries.util.HashUtil;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;

public class SpringBatchNameResolver {
    public void settingAndSendTransactionName(ActiveObject activeObject, Parameter adviceParameterValue) {
        // A null ActiveObject is silently ignored, as in the String overload.
        if (activeObject == null) {
            return;
        }
        activeObject.serviceName = getTransactionName(adviceParameterValue);
        settingAndSendTransactionName(activeObject);
    }

    public void settingAndSendTransactionName(ActiveObject activeObject, String serviceName) {
        if (activeObject == null) {
            return;
        }
        activeObject.serviceName = serviceName;
        settingAndSendTransactionName(activeObject);
    }

    /**
     * serviceHash is derived from serviceName here, so later hash-based checks depend on this
     * running first. The name text is registered with AgentText only when
     * send_transaction_name_on_active_service is false.
     */
    private void settingAndSendTransactionName(ActiveObject activeObject) {
        activeObject.serviceHash = HashUtil.hash(activeObject.serviceName);
        if (ConfigCache.getBoolean("send_transaction_name_on_active_service") == false) {
            AgentText.addServiceName(activeObject.serviceHash, activeObject.serviceName);
        }
    }

    public String getTransactionName(Parameter adviceParameterValue) {
        StringBuilder sb = new StringBuilder();
        try {
            // At least two parameters are needed: index 1 is read as JobParameters and index 0 as
            // the Job. With fewer, the name is "".
            if (adviceParameterValue.size() > 1) {
                String onMethodName = getStringFromJobParameters(adviceParameterValue.get(1));
                sb.append(onMethodName);
                // The colon appears only with a non-empty parameter value, so a job alone yields
                // no leading ':'.
                if (onMethodName != null && !onMethodName.isEmpty()) {
                    sb.append(':');
                }
                sb.append(getNameFromJob(adviceParameterValue.get(0)));
            }
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
        return sb.toString();
    }

    public String getBatchStepName(Parameter adviceParameterValue) {
        StringBuilder sb = new StringBuilder();
        try {
            // A parameter that is not a StepExecution still produces "()".
            if (!adviceParameterValue.isEmpty()) {
                sb.append("(").append(getStepNameFromStepExecution(adviceParameterValue.get(0))).append(")");
            }
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
        return sb.toString();
    }

    public String getTransactionName(InternalContext context) {
        StringBuilder sb = new StringBuilder();
        try {
            // Without an execution the result is "". With service name "daily:importJob" and step
            // "step1" it is "daily:importJob:step1"; without a service name it is just "step1".
            if (context != null && context.execution != null) {
                if (context.serviceName != null && !context.serviceName.isEmpty()) {
                    sb.append(context.serviceName).append(":");
                }
                sb.append(getStepNameFromStepExecution(context.execution));
            }
        } catch (Exception e) {
            Logger.info("I001", e.getMessage());
        }
        return sb.toString();
    }

    private String getStringFromJobParameters(Object item) {
        if (item instanceof JobParameters) {
            JobParameters jobParameters =  (JobParameters) item;
            // The parameter key comes from service_naming_by_job_parameter; a missing parameter
            // gives "".
            return jobParameters.getString(ConfigCache.getValue("service_naming_by_job_parameter"), "");
        }
        return "";
    }

    private String getNameFromJob(Object item) {
        if (item instanceof Job) {
            Job job =  (Job) item;
            return job.getName();
        }
        return "";
    }

    private String getStepNameFromStepExecution(Object status) {
        if (status instanceof StepExecution) {
            StepExecution stepExecution = (StepExecution) status;
            return stepExecution.getStepName();
        }
        return "";
    }
}
