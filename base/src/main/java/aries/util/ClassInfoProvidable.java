package aries.util;

/**
 * What the class search and the class tree of the operator's console show of one class.
 */
public interface ClassInfoProvidable {

    String getClassNameOrEmpty();

    String getSuperClassNameOrNull();

    String[] getInterfaceNames();

    /**
     * @return the declared methods as name and JVM descriptor, e.g. {@code method(Ljava/lang/String;)V}
     */
    String[] getMethodDescription();

    String getClassLoaderNameOrEmpty();

    /**
     * @return whether the agent may patch the class
     */
    boolean isCanProfile();
}
