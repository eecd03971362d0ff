/*
 * Profiling hook that, while an active object exists, wraps the intercepted span, tags it with a
 * transaction-analysis link when a view server URL is configured, and records the span's text as a
 * profile entry.
 */
package aries.runtime.opentelemetry;

import aries.base.Parameter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileMeasure;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SpanTrace implements IProfileMeasure {
  private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

  @Override
  public Object start(int hash, String fullDescriptor, Parameter parameter) {
    try {
      ActiveObject ao = activeObjectMeter.getOrNull();
      // Without an active transaction there is nothing to link or profile, so the span is left
      // untouched.
      if (ao == null) {
        return null;
      }

      SpanWrapper span = SpanFactory.create(parameter);

      // An empty URL means no link target, so only the attribute is skipped and the profile entry
      // is still written.
      if (!ConfigCache.getValue("_view_server_url").isEmpty()) {
        span.setAttribute("jennifer.trace.url", jenniferTraceUrl(ConfigCache.getShort("domain_id"), ao.txid));
      }

      ProfileUtil.addProfile(spanInfo(span));
    } catch (Throwable e) {
      // Any failure, including SpanFactory rejecting a non-span owner, is logged and swallowed so
      // the instrumented call continues; start returns null on every path.
      Logger.info("I001", e, 10);
    }

    return null;
  }

  private String spanInfo(SpanWrapper span) {
    // Puts each comma-separated part of the span's text on its own line under a header.
    return "[OpenTelemetry] SPAN INFO \n" + StringUtils.arrayToString(StringUtils.token(span.toString(), ","), "\n");
  }

  private String jenniferTraceUrl(short domainId, long transactionId) throws UnsupportedEncodingException {
    String path = "/popup/xviewAnalysis?domainId=" + domainId
            + "&transactionId=" + transactionId + "&searchTime="
            + System.currentTimeMillis();
    // The path is appended again, URL-encoded as the redirect value, so its & and = characters
    // don't split the outer query.
    return ConfigCache.getValue("_view_server_url") + path + "&redirect="
            + URLEncoder.encode(path, "UTF-8");
  }
}
