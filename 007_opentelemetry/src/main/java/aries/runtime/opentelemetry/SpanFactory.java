package aries.runtime.opentelemetry;

import aries.base.Parameter;

public class SpanFactory {
  private SpanFactory() { }

  public static SpanWrapper create(Parameter parameter) {
    Object owner = parameter.getThis();

    if (owner instanceof io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span) {
      return new SpanForJavaAgent(owner);
    } else if (owner instanceof io.opentelemetry.api.trace.Span) {
      return new SpanForSdk(owner);
    }

    throw new IllegalArgumentException("owner is not span: " + owner);
  }
}
