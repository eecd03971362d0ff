package aries.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the classes a {@link ClassListSearch} finds: counts each class once, keeps the first {@code countLimit}
 * of them, and when asked only those the agent may patch.
 */
public class ClassListSearchAcceptor {
    private final int countLimit;
    private final boolean onlyProfilable;
    private final Set<String> accepted = new HashSet<String>();
    private final List<ClassInfoProvidable> limitedFounds = new ArrayList<ClassInfoProvidable>();

    public ClassListSearchAcceptor(int countLimit, boolean onlyProfilable) {
        this.countLimit = countLimit;
        this.onlyProfilable = onlyProfilable;
    }

    public void accept(ClassInfoProvidable item) {
        if (onlyProfilable && !item.isCanProfile()) {
            return;
        }
        if (!accepted.add(item.getClassNameOrEmpty())) {
            return;
        }
        if (limitedFounds.size() < countLimit) {
            limitedFounds.add(item);
        }
    }

    /**
     * @return the number of classes found, beyond the limit too
     */
    public int getCount() {
        return accepted.size();
    }

    public List<ClassInfoProvidable> getLimitedFounds() {
        return limitedFounds;
    }
}
