/*
 * Picks classes that declare a callable-style interface and instruments their constructors. When
 * the enable_reactor flag is on, refresh fills a class-name pattern selector with the Mono* and
 * Flux* publisher patterns; when it is off, the selector stays empty and no class is patched.
 * perform applies the filter first, then the interface check, then the pattern lookup, and hands
 * any method selector found to the patch executor. The patch callback passes the constructor name
 * "<init>" to the validator and also requires the selector's method check to pass.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.ReactiveRunnableInitType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

import java.util.HashSet;
import java.util.Set;

public class RunnableInitPointCut extends AbstractPointCut {

    public RunnableInitPointCut() {
        patchExecutor = new PatchExecutor(getClass(), ReactiveRunnableInitType.TYPE);

        refresh();
    }

    @Override
    public void refresh() {
        // A new selector is built on every refresh, so turning the flag off drops the patterns
        // added by an earlier refresh instead of keeping them.
        classPatternSelector = ClassPatternSelector.create();

        final boolean enableReactor = ConfigCache.getBoolean("enable_reactor");
        if (enableReactor) {
            reserve();
        }

        filter().refresh();
    }

    private void reserve() {
        classPatternSelector.add("reactor.core.publisher.Mono*");
        classPatternSelector.add("reactor.core.publisher.Flux*");
    }

    /**
     * Fully qualified, dot-separated names compared one by one against the class's interface
     * names; nested types use '$', as in Fuseable$ScalarCallable.
     */
    private final static Set<String> runnable;
    static {
        runnable = new HashSet<>();
        runnable.add("java.util.concurrent.Callable");
        runnable.add("java.lang.Runnable");
        runnable.add("reactor.core.publisher.MonoCallable");
        runnable.add("reactor.core.publisher.MonoRunnable");
        runnable.add("reactor.core.publisher.MonoSupplier");
        runnable.add("reactor.core.publisher.FluxCallable");
        runnable.add("reactor.core.ScalarCallable");
        runnable.add("reactor.core.Fuseable$ScalarCallable");
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper clazz) {
        // Classes rejected by the filter are left unchanged and reported as not patched.
        if (!filter().allow(clazz)) {
            return false;
        }

        return perform(clazz);
    }

    private boolean perform(final ClassWrapper clazz) {
        // Returns at the first listed interface that also yields a method selector; a class with
        // no listed interface, or no pattern match, returns false.
        for (final String aInterface : clazz.getInterfaceNames()) {
            if (runnable.contains(aInterface)) {
                final MethodSelector selector = findOrNullFromPatternSelector(clazz);
                if (selector != null) {
                    return patch(clazz, selector);
                }
            }
        }
        return false;
    }

    private boolean patch(final ClassWrapper clazz, final MethodSelector selector) {
        return patchExecutor.patch(clazz, selector, (m, c, s) -> {
            // Both checks must hold for a method to be patched; the validator is asked about the
            // constructor name rather than the filter.
            return PointCutValidator.validation(c, m, "<init>") && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
