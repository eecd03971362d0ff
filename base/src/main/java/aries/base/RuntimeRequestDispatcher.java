package aries.base;

import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * Holds the command dispatcher of the runtime module, to which the control module hands the commands it does not
 * handle itself and the ones the runtime must also see. While the runtime module is not running there is
 * nothing to do there: the command is answered without a body.
 */
public class RuntimeRequestDispatcher {

    private static volatile IRequestDispatcher dispatcher = null;

    private RuntimeRequestDispatcher() {
    }

    public static void set(IRequestDispatcher impl) {
        dispatcher = impl;
    }

    public static byte[] process(CommandRequest request) throws NotAvailableCommandException {
        IRequestDispatcher d = dispatcher;
        return d == null ? null : d.process(request);
    }
}
