/*
 * Static facade that forwards the start and end of pipeline processing, each with a pipeline
 * context and a message context, to a shared IProfileOSB hook that set can replace.
 */
package aries.base.profile;

public class ProfileOSB {

    public final static String METHOD_NAME_START = "start";
    public final static String METHOD_NAME_START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";
    public final static String METHOD_NAME_END = "end";
    /**
     * Start and end share the same descriptor: two objects in, void out.
     */
    public final static String METHOD_NAME_END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";


    private static IProfileOSB profile = new IProfileOSB() {
    };

    private ProfileOSB() {
    }

    public static void set(IProfileOSB impl) {
        if (impl != null)
            profile = impl;
    }

    public static void start(Object pipelineContext, Object messageContext) {
        profile.start(pipelineContext, messageContext);
    }

    public static void end(Object pipelineContext, Object messageContext) {
        profile.end(pipelineContext, messageContext);
    }

}
