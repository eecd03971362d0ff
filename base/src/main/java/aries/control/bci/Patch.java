package aries.control.bci;

import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * When use the following definition to describe the patch type:
 * <pre>
 *  1. class level.      - ClassWrapper
 *  2. method level.     - ClassWrapper/MethodWrapper
 *  3. constructor level - ClassWrapper/MethodWrapper
 *  4. method body level - ClassWrapper/MethodNode
 * </pre>
 */
public interface Patch
{
    /**
     * Hook for raw class bytes. The default gives an empty array, not the input.
     */
    default byte[] patch(byte[] classfileBuffer)
    {
        return new byte[0];
    }

    /**
     * Class level.
     *
     * @param cw Class wrapper.
     * @return If return true, then need writer.
     */
    default boolean patch(ClassWrapper cw)
    {
        return false;
    }

    /**
     * Method level.
     *
     * @param cw Class wrapper.
     * @param mw Method wrapper.
     * @return If return true, then need writer.
     */
    default boolean patch(ClassWrapper cw, MethodWrapper mw)
    {
        return false;
    }

    /**
     * Method level.
     *
     * @param cw    Class wrapper.
     * @param mw    Method wrapper.
     * @param after The [after] work
     * @return If return true, then need writer, and do the [after] work.
     */
    default boolean patch(ClassWrapper cw, MethodWrapper mw, After after)
    {
        // after runs only when the two-argument patch reports a change, and it runs before true is
        // returned.
        if (patch(cw, mw))
        {
            after.code();
            return true;
        }

        return false;
    }

    /**
     * Method level.
     *
     * @param cw    Class wrapper.
     * @param mw    Method wrapper.
     * @param order Specify the order of parameter code.
     * @param after The [after] work
     * @return If return true, then need writer, and do the [after] work.
     */
    default boolean patch(ClassWrapper cw, MethodWrapper mw, String order, After after)
    {
        // Same contract as above, but it delegates to the overload that takes an order.
        if (patch(cw, mw, order))
        {
            after.code();
            return true;
        }

        return false;
    }

    /**
     * Method level.
     *
     * @param cw                     Class wrapper.
     * @param mw                     Method wrapper.
     * @param strictMethodDescriptor If specified as true, then check the method descriptor.
     * @return If return true, then need writer.
     */
    default boolean patch(ClassWrapper cw, MethodWrapper mw, boolean strictMethodDescriptor)
    {
        // Delegates to the After overload with an empty callback, so the result is whatever
        // patch(cw, mw) returns.
        return patch(cw, mw, () ->
        {
        });
    }

    /**
     * Method level.
     *
     * @param cw    Class wrapper.
     * @param mw    Method wrapper.
     * @param order Specify the order of parameter code.
     * @return If return true, then need writer.
     */
    default boolean patch(ClassWrapper cw, MethodWrapper mw, String order)
    {
        // The default reports no change. AsmCaptureArgs overrides this overload.
        return false;
    }
}
