package aries.runtime.opentelemetry;

import aries.base.Parameter;

public class SpanFactory {
  private SpanFactory() { }

  public static SpanWrapper create(Parameter parameter) {
    Object owner = parameter.getThis();

    try {
      if (owner instanceof io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span) {
        return new SpanForJavaAgent(owner);
      }
    } catch (NoClassDefFoundError withoutJavaAgent) {
      // no OpenTelemetry Java agent in this JVM: a span of the application's own SDK
    }
    if (owner instanceof io.opentelemetry.api.trace.Span) {
      return new SpanForSdk(owner);
    }

    throw new IllegalArgumentException("owner is not span: " + owner);
  }
}
