package aries.net;

/**
 * The command (its level1 or level2 key) is not handled here.
 */
public class NotAvailableCommandException extends Exception {

    public NotAvailableCommandException() {
    }
}
