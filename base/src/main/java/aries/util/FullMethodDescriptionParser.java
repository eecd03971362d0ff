package aries.util;

/**
 * Splits a full method description of one language into its parts. Java (JavaParser):
 * {@code com.foo.Bar.method(Ljava/lang/String;I)V}; .NET (DotNetParser): {@code Foo.Bar<T>.Method(System.String,Int32)System.Void};
 * PHP (PhpParser): {@code foo.Bar.method(2)}.
 */
public interface FullMethodDescriptionParser {

    /**
     * @return the package ({@code com.foo}), {@code def} if the class has none
     */
    String getPackageName(String fullMethodDescription, String def);

    /**
     * @return the class without package ({@code Bar})
     */
    String getSimpleClassName(String fullMethodDescription, String def);

    /**
     * @return the class with package ({@code com.foo.Bar})
     */
    String getClassName(String fullMethodDescription, String def);

    /**
     * @return the method name ({@code method})
     */
    String getMethodName(String fullMethodDescription);

    /**
     * @return the description without the class ({@code method(Ljava/lang/String;I)V})
     */
    String getMethodDescription(String fullMethodDescription, String def);

    /**
     * @return the parameters as readable types ({@code (String,int)}); with {@code simple}, without packages
     */
    String getAllParameterDescription(String fullMethodDescription, boolean simple);

    /**
     * @return the parameters' types one by one
     */
    String[] getParameterDescriptionArray(String fullMethodDescription);

    /**
     * @return the return type ({@code void}), {@code def} if the description has none
     */
    String getReturnTypeDescription(String fullMethodDescription, String def);

    /**
     * @return class and method description separated by a blank
     */
    String getClassMethodString(String fullMethodDescription, String classDef, String methodDef);

    /**
     * @return whether the method returns a value that can be captured (not void)
     */
    boolean isReturnCapturable(String fullMethodDescription);
}
