/*
 * Instruments a Spring Batch job launch method, plus any classes named under
 * profile_spring_batch_job_class, using an executor built for SpringBatchJobType. refresh rebuilds
 * the class selector from configuration, adds the launcher target only when
 * enable_spring_batch_job is true, and then refreshes the filter. perform rejects a class while
 * enable_spring_batch is false or the filter refuses it. It then tries the pattern lookup before
 * the exact-name lookup, and only the exact-name path starts the runtime module for the class's
 * loader before patching.
 */
package aries.control.bci.pointcut;

import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SpringBatchJobType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/*
SimpleJobLauncher.run(Job, JobParameters) 호출을 추적한다.
 */
public class SpringBatchJobPointCut extends AbstractPointCut {

    public SpringBatchJobPointCut() {
        // The executor is assigned before refresh so that it already exists when the selectors are
        // first built.
        this.patchExecutor = new PatchExecutor(this.getClass(), SpringBatchJobType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // Replaces the selector outright, so an entry added by an earlier reserve call is dropped
        // and comes back only if the flag is still on.
        this.classSelector = ClassSelector.create(ConfigCache.getValues("profile_spring_batch_job_class"));
        if (ConfigCache.getBoolean("enable_spring_batch_job")) {
            reserve();
        }
        this.filter().refresh();
    }

    private void reserve() {
        // The target is a method name plus a JVM descriptor, so only the run overload taking Job
        // and JobParameters and returning JobExecution is selected.
        this.classSelector.add("org.springframework.batch.core.launch.support.SimpleJobLauncher", "run(Lorg/springframework/batch/core/Job;Lorg/springframework/batch/core/JobParameters;)Lorg/springframework/batch/core/JobExecution;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        // This master switch differs from enable_spring_batch_job, which is read in refresh; the
        // launcher target is patched only when both are true.
        if (!ConfigCache.getBoolean("enable_spring_batch")) {
            return false;
        }

        if (!filter().allow(clazz)) {
            return false;
        }

        return perform(loader, clazz);
    }

    private boolean perform(ClassLoader loader, ClassWrapper clazz) {
        // A pattern match returns at once and never reaches startRuntimeModule below.
        MethodSelector selector = findOrNullFromPatternSelector(clazz);
        if (selector != null) {
            return patch(clazz, selector);
        }

        selector = findByOrNull(clazz);
        if (selector != null) {
            // Starts the runtime module with the loader of the class being transformed, before
            // that class is patched.
            ModuleManager.startRuntimeModule(loader);
        }

        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, MethodSelector selector) {
        return this.patchExecutor.patch(clazz, selector, (m, c, s) -> {
            // Each candidate method must pass the filter-based validation for this class name and
            // then isMethodOk against the selector.
            final boolean valid = PointCutValidator.validation(this.filter(), c.getClassName(), m);
            return valid && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
