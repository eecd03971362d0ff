/*
 * Holds the settings one patch needs: a prefixed, lowercased id, an optional target and reject
 * method name, a simple-name flag, and the IType that supplies the class and hook names. Getters
 * expose these values, and newInstance hands the builder to a patch class's Builder constructor.
 */
package aries.control.bci;

import aries.base.log.Logger;

public class Builder
{
    private String id;

    private String target;

    private String rejectMethod;

    private boolean isSimpleName;

    public final IType type;

    /**
     * id stays null here, so getId returns null for builders made this way.
     */
    public Builder(IType type)
    {
        this.type = type;
    }

    public Builder(String id, IType type)
    {
        this(id, null, null, false, type);
    }

    public Builder(String id, String target, IType type)
    {
        this(id, target, null, false, type);
    }

    public Builder(String id, String rejectMethod, boolean isSimpleName, IType type)
    {
        this(id, null, rejectMethod, isSimpleName, type);
    }

    public Builder(String id, boolean isSimpleName, IType type)
    {
        this(id, null, null, isSimpleName, type);
    }

    public Builder(Class<?> clazz, IType type)
    {
        this(clazz.getSimpleName(), null, null, false, type);
    }

    public Builder(Class<?> clazz, String target, IType type)
    {
        this(clazz.getSimpleName(), target, null, false, type);
    }

    public Builder(Class<?> clazz, boolean isSimpleName, IType type)
    {
        this(clazz.getSimpleName(), null, null, isSimpleName, type);
    }

    /**
     * Every constructor except Builder(IType) funnels here. The id becomes "_j5_" plus its
     * lowercase form, so Builder(Foo.class, t) gives "_j5_foo", and a null id yields the bare
     * prefix.
     */
    public Builder(String id, String target, String rejectMethod, boolean isSimpleName, IType type)
    {
        this.id = "_j5_" + (id != null ? id.toLowerCase() : "");
        this.target = target;
        this.rejectMethod = rejectMethod;
        this.isSimpleName = isSimpleName;

        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public String getTarget()
    {
        return target;
    }

    public String getRejectMethod()
    {
        return rejectMethod;
    }

    public boolean isSimpleName()
    {
        return isSimpleName;
    }

    public IType getType()
    {
        return type;
    }

    public String getClassName()
    {
        return type.getClassName();
    }

    /**
     * Requires the IType to override startMethod, because its default returns null.
     */
    public String startMethod()
    {
        return type.startMethod().getName();
    }

    public String startMethodDescriptor()
    {
        return type.startMethod().getDescriptor();
    }

    /**
     * Reflectively calls typeClass's public constructor that takes one Builder. Any failure is
     * logged under "I001" and null is returned.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public <T> T newInstance(Class<T> typeClass)
    {
        try
        {
            return typeClass.getConstructor(new Class<?>[] {Builder.class}).newInstance(this);
        }
        catch (Exception exception)
        {
            Logger.info("I001", exception);
            return null;
        }
    }
}
