/*
 * Instruments one remote-call method and tags its class with a remote call type. The constructor
 * registers the external call type once, then refresh rebuilds the class selector. That selector
 * is filled only when both enable_reserved_externalcall, which defaults to false, and
 * enable_klugeye are set. isTarget answers by class name alone, using the filter and a selector
 * lookup; perform repeats the filter on the wrapper, obtains a method selector and patches through
 * the executor.
 */
package aries.control.bci.pointcut;

import aries.base.bci.AsmCommon;
import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SapProgramNameType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.core.RemoteCallTypeDef;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * SAP
 *
 */
public class SapPointCut extends AbstractPointCut {

    public SapPointCut() {
        patchExecutor = new PatchExecutor(getClass(), SapProgramNameType.TYPE);

        initialize();
    }

    private void initialize() {
        // CallType Initialize
        AsmCommon.putExternalCallType("com.sap.conn.rfc.engine.RfcIoOpenCntl", RemoteCallTypeDef.SAP);

        refresh();
    }

    private void reserve() {
        // Master switch: with it off, or missing and so defaulting to false, the selector stays
        // empty and no class is targeted.
        if (!ConfigCache.getBoolean("enable_reserved_externalcall", false)) {
            return;
        }

        if (ConfigCache.getBoolean("enable_klugeye")) {
            // Sap
            classSelector.add("com.sap.conn.rfc.engine.RfcIoOpenCntl", "ab_rfcid()I");
        }
    }

    @Override
    public void refresh() {
        classSelector = ClassSelector.create();

        reserve();

        filter.refresh();
    }

    @Override
    public boolean isTarget(final String className) {
        if (!filter().allow(className)) {
            return false;
        }

        // A null from byClass means the class is not listed, so it is not a target.
        return classSelector.byClass(className) != null;
    }

    @Override
    public boolean perform(final ClassLoader loader, final Class<?> classBeingRedefined, final byte[] classfileBuffer, ClassWrapper cw) {
        if (!filter().allow(cw)) {
            return false;
        }

        final MethodSelector ms = getSelector(cw);
        // The && skips patching when no selector exists for the class.
        return ms != null && patch(cw, ms);
    }

    private boolean patch(ClassWrapper cw, MethodSelector ms) {
        return patchExecutor.patch(cw, ms, (m, c, s) -> {
            return PointCutValidator.validation(filter(), c.getClassName(), m) && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
