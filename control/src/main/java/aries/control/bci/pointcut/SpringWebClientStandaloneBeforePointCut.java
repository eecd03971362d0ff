/*
 * Selects exchange on the WebFlux DefaultExchangeFunction for patching with
 * SpringWebClientStandaloneBeforeType, but only when both enable_spring_webflux and
 * enable_spring_webflux_webclient are true. SpringWebClientBeforePointCut selects the same method
 * when the webclient flag is off, so the two are never active for it together. The selector is
 * rebuilt empty on every refresh. perform then needs the filter's approval and an exact-name match
 * before the executor patches methods that pass validation and isMethodOk.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SpringWebClientStandaloneBeforeType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/*
webflux 와 webclient 설정이 모두 켜져 있을 때 DefaultExchangeFunction.exchange 를 패치한다.
 */
public class SpringWebClientStandaloneBeforePointCut extends AbstractPointCut {

    public SpringWebClientStandaloneBeforePointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), SpringWebClientStandaloneBeforeType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // Rebuilt empty, so a later refresh with either flag off removes the target.
        this.classSelector = ClassSelector.create(new String[0]);

        // Both flags are read at refresh time, not per transform.
        if (ConfigCache.getBoolean("enable_spring_webflux") && ConfigCache.getBoolean("enable_spring_webflux_webclient")) {
            reserve();
        }

        this.filter().refresh();
    }

    private void reserve() {
        // Same target and descriptor as the non-standalone before pointcut; only the flag
        // condition and the executor type differ.
        this.classSelector.add("org.springframework.web.reactive.function.client.ExchangeFunctions$DefaultExchangeFunction", "exchange(Lorg/springframework/web/reactive/function/client/ClientRequest;)Lreactor/core/publisher/Mono;");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
        if (!this.filter().allow(clazz)) {
            return false;
        }

        return perform(clazz);
    }

    private boolean perform(ClassWrapper clazz) {
        MethodSelector selector = findByOrNull(clazz);
        // A null selector, from a wrong class or flags that were off, returns false without
        // patching.
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, MethodSelector selector) {
        return this.patchExecutor.patch(clazz, selector, (m, c, s) -> {
            final boolean valid = PointCutValidator.validation(this.filter(), c.getClassName(), m);
            return valid && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
