/*
 * Patches methods of classes named under profile_spring_batch_step_class, the same key
 * SpringBatchStepPointCut reads, or, when enable_spring_batch_step is true, of the StepExecution
 * and JobExecution classes. Methods are validated against the name "<init>" and patched through an
 * executor for SpringBatchStepInitType. perform needs enable_spring_batch and the filter's
 * approval. It then prefers a pattern-selector match over an exact-name one. Unlike the job and
 * step pointcuts, it never starts the runtime module.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SpringBatchStepInitType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class SpringBatchStepInitPointCut extends AbstractPointCut {

    public SpringBatchStepInitPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), SpringBatchStepInitType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        this.classSelector = ClassSelector.create(ConfigCache.getValues("profile_spring_batch_step_class"));
        if (ConfigCache.getBoolean("enable_spring_batch_step")) {
            reserve();
        }
        this.filter().refresh();
    }

    private void reserve() {
        // These two classes are added without a method descriptor, unlike the job and step
        // targets, so method choice rests on the "<init>" validation in patch.
        this.classSelector.add("org.springframework.batch.core.StepExecution");
        this.classSelector.add("org.springframework.batch.core.JobExecution");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!ConfigCache.getBoolean("enable_spring_batch")) {
            return false;
        }

        // A class refused by the filter is skipped even if a selector lists it.
        if (!filter().allow(clazz)) {
            return false;
        }

        return perform(clazz);
    }

    private boolean perform(ClassWrapper clazz) {
        MethodSelector selector = findOrNullFromPatternSelector(clazz);
        if (selector != null) {
            return patch(clazz, selector);
        }

        selector = findByOrNull(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, MethodSelector selector) {
        return this.patchExecutor.patch(clazz, selector, (m, c, s) -> {
            // Passes the class wrapper and the name "<init>" instead of the filter and class name
            // that most sibling pointcuts pass.
            final boolean valid = PointCutValidator.validation(c, m, "<init>");
            return valid && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
