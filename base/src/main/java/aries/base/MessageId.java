package aries.base;

/**
 * Ids of the agent's log messages, passed to {@link aries.base.log.Logger} as the message key.
 */
public class MessageId {
    /** general information */
    public static final String I001 = "I001";
    /** invalid option value */
    public static final String I009 = "I009";
    /** configuration file not found */
    public static final String I024 = "I024";
    /** access to a file or property refused */
    public static final String D013 = "D013";

    private MessageId() {
    }
}
