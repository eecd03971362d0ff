/*
 * Static facade that forwards each query about connection state, server version and feature
 * support to one IAgentContext held in a static field.
 */
package aries.base;

/**
 * AgentContext is a class to know information from agent.
 */
public class AgentContext {

    /**
     * Starts as an anonymous implementation that overrides nothing, so queries are answered by the
     * interface itself until set installs a non-null replacement.
     */
    private static IAgentContext instance = new IAgentContext() {};

    private AgentContext() {}

    public static void set(IAgentContext impl) {
        if (impl != null) {
            instance = impl;
        }
    }

    public static boolean disConnected() {
        return instance.disConnected();
    }

    public static boolean connected() {
        return instance.isConnected();
    }

    public static String getServerVersionOrNull() {
        return instance.getServerVersionOrNull();
    }

    public static boolean isSupport(short feature) {
        return instance.isSupport(getServerVersionOrNull(), feature);
    }

    public static boolean isSupport(String version, short feature) {
        if (version == null) {
            return false;
        }
        return instance.isSupport(version, feature);
    }
}
