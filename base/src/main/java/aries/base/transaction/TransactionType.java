package aries.base.transaction;

/**
 * Holds only int codes 0 to 6, each distinct, so a new type needs a number not already used here;
 * nothing ties them together as an enum would.
 */
public class TransactionType {
    /**
     * Executed in a non-HTTP environment, such as batch
     */
    public static final int NON_HTTP_REQUEST = 0;

    /**
     * Executed in the HTTP requested environment
     */
    public static final int HTTP_REQUEST = 1;

    /**
     * Executed in Monitoring Proxy environment
     */
    public static final int MONITORING_PROXY = 2;

    /**
     * Executed in the Recursive Call enviroment
     */
    public static final int RECURSIVE_CALL = 3;

    /**
     * Executed in the Reactive Call enviroment
     */
    public static final int REACTIVE = 4;

    /**
     * Executed in the Spring Batch enviroment
     */
    public static final int SPRING_BATCH = 5;

    /**
     * Executed in the Async enviroment
     */
    public static final int ASYNC = 6;

}
