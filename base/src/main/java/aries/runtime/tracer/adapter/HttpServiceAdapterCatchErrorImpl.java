/*
 * Supplies the full stack trace text of a caught throwable, via ThreadStack, for HTTP service
 * errors.
 */
package aries.runtime.tracer.adapter;

import aries.base.ThreadStack;
import aries.runtime.IAdapterHttpService;

public class HttpServiceAdapterCatchErrorImpl implements IAdapterHttpService {

    @Override
    public String catchException(Throwable t) {
        return ThreadStack.getStackTrace(t);
    }
}
