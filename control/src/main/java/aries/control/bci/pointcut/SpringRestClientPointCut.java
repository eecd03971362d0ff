/*
 * Uses two independent selector and executor pairs on the same RestClient request spec class: one
 * selects exchangeInternal for SpringRestClientType, and the other selects initUri for
 * SpringRestClientNamingType. Both selectors start empty on each refresh and get their single
 * entry only when trace_spring_rest_client is true, so with that flag off nothing is patched.
 * perform applies the naming patch first and ignores its result, so the returned boolean reflects
 * only the main patch. There is no pattern lookup and no global Spring switch.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SpringRestClientNamingType;
import aries.control.bci.type.SpringRestClientType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/*
RestClient 의 exchangeInternal 호출을 추적하고, initUri 는 별도의 네이밍 패치로 처리한다.
 */
public class SpringRestClientPointCut extends AbstractPointCut {

    /**
     * Built from the simple class name rather than the Class object, and final, so refresh never
     * replaces it.
     */
    private final PatchExecutor patchExecutorNaming;

    /**
     * Replaced on every refresh and queried directly with byClass instead of through the inherited
     * lookup.
     */
    private ClassSelector selectorNaming;

    public SpringRestClientPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), SpringRestClientType.TYPE);
        this.patchExecutorNaming = new PatchExecutor(this.getClass().getSimpleName(), SpringRestClientNamingType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // Empty arrays mean no configured class names, so the only entries come from reserve and
        // reservedNaming.
        this.classSelector = ClassSelector.create(new String[0]);
        this.selectorNaming = ClassSelector.create(new String[0]);

        if (ConfigCache.getBoolean("trace_spring_rest_client")) {
            reserve();
            reservedNaming();
        }

        this.filter().refresh();
    }

    private void reserve() {
        // The descriptor fixes the overload: an ExchangeFunction and a boolean, returning Object.
        this.classSelector.add("org.springframework.web.client.DefaultRestClient$DefaultRequestBodyUriSpec", "exchangeInternal(Lorg/springframework/web/client/RestClient$RequestHeadersSpec$ExchangeFunction;Z)Ljava/lang/Object;");
    }

    private void reservedNaming() {
        // Selects the no-argument initUri that returns java.net.URI on the same class as the main
        // target.
        this.selectorNaming.add("org.springframework.web.client.DefaultRestClient$DefaultRequestBodyUriSpec", "initUri()Ljava/net/URI;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        if (!this.filter().allow(cw)) {
            return false;
        }

        // The naming patch runs on the same wrapper before the main patch, and its outcome is
        // discarded.
        patchExecutor(cw);
        return perform(cw);
    }

    private boolean perform(ClassWrapper cw) {
        // Exact-name lookup only; a class that matched just the naming selector yields false here
        // even though its initUri may already be patched.
        MethodSelector selector = findByOrNull(cw);
        return selector != null && patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        return this.patchExecutor.patch(cw, selector, (m, c, s) -> {
            final boolean valid = PointCutValidator.validation(this.filter(), c.getClassName(), m);
            return valid && AsmPointCutUtility.isMethodOk(m, s);
        });
    }

    private void patchExecutor(ClassWrapper cw) {
        // A null result means the class is not the request spec class or tracing was off at the
        // last refresh.
        final MethodSelector selector = this.selectorNaming.byClass(cw.getClassName());
        if (selector != null) {
            this.patchExecutorNaming.patch(cw, selector, (m, c, s) -> {
                // Uses the same filter-based validation and isMethodOk check as the main patch.
                final boolean valid = PointCutValidator.validation(this.filter(), c.getClassName(), m);
                return valid && AsmPointCutUtility.isMethodOk(m, s);
            });
        }
    }
}
