/*
 * Contract for transaction kinds: start defaults to returning null, and end must be implemented.
 */
package aries.runtime.tracer.transaction;

import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.service.TransactionContext;

public interface Transaction {
    default ActiveObject start(TransactionContext context) { return null; }
    void end(TransactionContext context);
}
