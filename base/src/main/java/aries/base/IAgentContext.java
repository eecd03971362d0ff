/*
 * Defaults describe an agent with no server: disconnected, no server version, and no feature
 * supported until overridden.
 */
package aries.base;

public interface IAgentContext {

    default boolean disConnected()
    {
        return true;
    }

    default boolean isConnected()
    {
        return false;
    }

    default String getServerVersionOrNull()
    {
        return null;
    }

    default boolean isSupport(String version, short feature)
    {
        return false;
    }
}
