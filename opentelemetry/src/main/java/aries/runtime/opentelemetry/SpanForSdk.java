/*
 * Forwards attribute calls and toString to a span of the application's own OpenTelemetry API; the
 * constructor's cast fails on any other object.
 */
package aries.runtime.opentelemetry;

public class SpanForSdk implements SpanWrapper {
  private final io.opentelemetry.api.trace.Span span;

  public SpanForSdk(Object span) {
    this.span = (io.opentelemetry.api.trace.Span) span;
  }

  @Override
  public void setAttribute(String key, String value) {
    this.span.setAttribute(key, value);
  }

  @Override
  public void setAttribute(String key, long value) {
    this.span.setAttribute(key, value);
  }

  @Override
  public String toString() {
    return span.toString();
  }
}
