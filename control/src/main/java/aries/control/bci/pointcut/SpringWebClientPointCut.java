/*
 * Selects logResponse on the WebFlux DefaultExchangeFunction for patching with
 * SpringWebClientType, under the same flag condition as SpringWebClientBeforePointCut: webflux on
 * and the webclient flag off. SpringWebClientStandalonePointCut selects the same method when both
 * flags are on, so the two never select it together. The selector starts empty on each refresh,
 * and perform only checks the filter and does an exact-name lookup.
 */
package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.type.SpringWebClientType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

public class SpringWebClientPointCut extends AbstractPointCut {

    public SpringWebClientPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), SpringWebClientType.TYPE);
        refresh();
    }

    @Override
    public void refresh() {
        // A new empty selector each refresh drops the target when the flags no longer match.
        this.classSelector = ClassSelector.create(new String[0]);

        // With enable_spring_webflux off, neither flag combination holds and no target is added.
        if (ConfigCache.getBoolean("enable_spring_webflux") && !ConfigCache.getBoolean("enable_spring_webflux_webclient")) {
            reserve();
        }

        this.filter().refresh();
    }

    private void reserve() {
        // Matches logResponse taking a ClientHttpResponse and a String and returning void.
        this.classSelector.add("org.springframework.web.reactive.function.client.ExchangeFunctions$DefaultExchangeFunction", "logResponse(Lorg/springframework/http/client/reactive/ClientHttpResponse;Ljava/lang/String;)V");
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        if (!this.filter().allow(cw)) {
            return false;
        }

        return perform(cw);
    }

    private boolean perform(ClassWrapper clazz) {
        // No pattern lookup here; only the exact class name is checked.
        MethodSelector selector = findByOrNull(clazz);
        return selector != null && patch(clazz, selector);
    }

    private boolean patch(final ClassWrapper clazz, MethodSelector selector) {
        return this.patchExecutor.patch(clazz, selector, (m, c, s) -> {
            final boolean valid = PointCutValidator.validation(this.filter(), c.getClassName(), m);
            return valid && AsmPointCutUtility.isMethodOk(m, s);
        });
    }
}
