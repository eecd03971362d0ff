package aries.base;

import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * Hands each command of the data server to the handler of its level1 key.
 */
public interface IRequestDispatcher {

    byte[] process(CommandRequest request) throws NotAvailableCommandException;
}
