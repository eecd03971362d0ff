/*
 * Describes a hook target: the class holding the hook methods, plus optional start and end method
 * names and descriptors. The defaults return null or false, so an implementation overrides only
 * the hooks its patch calls.
 */
package aries.control.bci;

import aries.base.profile.MethodInfo;

public interface IType
{
    String getId();

    String getClassName();

    default Patch create()
    {
        return null;
    }

    default String fieldName()
    {
        return null;
    }

    default String fieldDescriptor()
    {
        return null;
    }

    default MethodInfo startMethod()
    {
        return null;
    }

    default String start()
    {
        return null;
    }

    default String startDescriptor()
    {
        return null;
    }

    default String end()
    {
        return null;
    }

    default String endDescriptor()
    {
        return null;
    }

    default String endReturnDescriptor()
    {
        return null;
    }

    default boolean captureReturnValue()
    {
        return false;
    }
}
