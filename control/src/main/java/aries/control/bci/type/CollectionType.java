/*
 * Single instance of a patch type bound to PlatformObjectCounter. Its start hook is add, which
 * takes a java.util.Collection and returns void. create builds an AsmCollection through a Builder
 * given only the type, with no id.
 */
package aries.control.bci.type;

import aries.base.PlatformObjectCounter;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.async.AsmCollection;

public class CollectionType extends SuperType {
    public static final IType TYPE = new CollectionType();

    private CollectionType() {
        super(CollectionType.class, PlatformObjectCounter.class);
    }

    @Override
    public Patch create() {
        return new Builder(this).newInstance(AsmCollection.class);
    }

    @Override
    public String start() {
        return "add";
    }

    @Override
    public String startDescriptor() {
        return "(Ljava/util/Collection;)V";
    }
}
