/*
 * Pipeline start and end hooks that receive pipeline and message contexts; both are no-ops by
 * default.
 */
package aries.base.profile;

public interface IProfileOSB {

    default void start(Object pipelineContext, Object messageContext) {}

    default void end(Object pipelineContext, Object messageContext) {}
}
