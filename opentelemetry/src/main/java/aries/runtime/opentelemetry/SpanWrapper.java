/*
 * Common attribute-setting interface over agent-shaded and application SDK spans.
 */
package aries.runtime.opentelemetry;

public interface SpanWrapper {
  void setAttribute(String key, String value);
  void setAttribute(String key, long value);
}
