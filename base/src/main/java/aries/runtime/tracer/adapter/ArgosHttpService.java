/*
 * Sets a response header carrying a key built from the transaction id, its start time and the
 * configured domain_id. This happens only when the request asks for it through a JAKey header, a
 * User-Agent containing JAKey, or a JAKey cookie. The checks run in that order, and the first
 * match sets the header and returns.
 */
package aries.runtime.tracer.adapter;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.IAdapterHttpService;
import aries.runtime.tracer.wrapper.ActiveObjectWrapper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ArgosHttpService implements IAdapterHttpService {
    @Override
    public void start(Object req, Object res, Object aow) {

        if (req == null) {
            return;
        }
        try {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            String value = request.getHeader("JAKey");
            ActiveObjectWrapper activeObjectWrapper = (ActiveObjectWrapper) aow;
            // For example, txid 42, start time 1700 and domain_id 3 give "42_1700_3".
            String key = activeObjectWrapper.getTxid() + "_" + activeObjectWrapper.getStartTime() + "_" + ConfigCache.getValue("domain_id");

            // An empty JAKey header does not count; the User-Agent and cookies are checked next.
            if (value != null && value.length() > 0) {
                response.setHeader("Jennifer".toUpperCase() + "_KEY", key);
                return;
            }

            value = request.getHeader("User-Agent");

            if (value != null && value.contains("JAKey")) {
                response.setHeader("Jennifer".toUpperCase() + "_KEY", key);
                return;
            }

            Cookie[] cookies = request.getCookies();
            if (cookies == null) {
                return;
            }
            for (Cookie cookie : cookies) {
                String name = cookie.getName();
                if ("JAKey".equals(name)) {
                    response.setHeader("Jennifer".toUpperCase() + "_KEY", key);
                    return;
                }
            }
        } catch (Throwable e) {
            // Any failure, including a ClassCastException from the casts above, is logged at debug
            // level, and no header is set.
            Logger.debug("ArgosHttpService", e);
        }


    }
}
