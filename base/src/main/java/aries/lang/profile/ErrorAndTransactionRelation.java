package aries.lang.profile;

/**
 * An error and the service (application name hash) it occurred in, for the error statistic.
 */
public class ErrorAndTransactionRelation {
    public final PiError error;
    public final int serviceNameHash;

    public ErrorAndTransactionRelation(PiError error, int serviceNameHash) {
        this.error = error;
        this.serviceNameHash = serviceNameHash;
    }
}
