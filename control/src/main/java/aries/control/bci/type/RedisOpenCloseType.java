/*
 * Two shared instances, bound to aries.base.profile.ProfileRedis and built through
 * AsmRedisOpenClose, differ only in the hook name start() returns: "open" for START_TYPE and
 * "close" for CLOSE_TYPE.
 */
package aries.control.bci.type;

import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmRedisOpenClose;

public class RedisOpenCloseType extends SuperType {
    public static final IType START_TYPE = new RedisOpenCloseType("open");
    public static final IType CLOSE_TYPE = new RedisOpenCloseType("close");
    /**
     * Set once by the constructor from the name each static instance passes in.
     */
    private final String startMethod;

    private RedisOpenCloseType(final String startMethod) {
        super(RedisOpenCloseType.class, "aries.base.profile.ProfileRedis");
        this.startMethod = startMethod;
    }

    @Override
    public Patch create() {
        return new Builder(getId(), true, this).newInstance(AsmRedisOpenClose.class);
    }

    @Override
    public String start() {
        return startMethod;
    }

    @Override
    public String startDescriptor() {
        // Both the open and close hooks use this descriptor: a String and an int, returning
        // nothing.
        return "(Ljava/lang/String;I)V";
    }
}
