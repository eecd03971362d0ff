/*
 * Adapts a span typed by the OpenTelemetry Java agent's shaded API to the shared attribute
 * interface, forwarding both setters and toString directly to it.
 */
package aries.runtime.opentelemetry;

public class SpanForJavaAgent implements SpanWrapper {
  private final io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span span;

  public SpanForJavaAgent(Object span) {
    // The cast throws ClassCastException for any other object, so SpanFactory checks the shaded
    // type first.
    this.span = (io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span) span;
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
