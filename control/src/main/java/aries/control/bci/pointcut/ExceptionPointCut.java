package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.ProfileException;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.asm.AsmException;
import aries.control.bci.type.ExceptionType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

/**
 * Exception 수집을 위한 Point cut 클래스
 */
public class ExceptionPointCut extends AbstractPointCut {

	// exception 추적을 위한 hook
	private final AsmException hook = new AsmException("_j5_je0_",
			ProfileException.class.getName(), "profile");

	/**
	 * 생성자
	 */
	public ExceptionPointCut() {
		super.patchExecutor = new PatchExecutor(this.getClass(), ExceptionType.TYPE);
		// refresh() runs last, so the selectors exist before perform() can be called.
		this.refresh();
	}

	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		// Both selectors are rebuilt from configuration on every refresh, replacing the previous
		// ones.
		super.classSelector =ClassSelector.create(ConfigCache.getValues("profile_exception_class"));
		super.classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("profile_exception_pattern"));
		super.filter.refresh();
	}

	/**
	 * byte code를 patch한다.
	 * 
	 * @param loader
	 * @param classBeingRedefined Class 객체, null일수도 있음
	 * @param classfileBuffer byte code
	 * @param clazz 클래스 객체
	 * @return Patch여부
	 */
	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		if (!super.filter().allow(clazz))
			return false;
		
		return perform(clazz);
	}

	/**
	 * 알맞은 method에 적용한다.
	 * @param clazz 
	 * @return
	 */
	private boolean perform(ClassWrapper clazz) {
		// The wrapper-based lookup takes precedence. The name-based lookup is used only when it
		// finds nothing.
		MethodSelector ms = getSelector(clazz);
		Logger.info("----", "call exception? "+clazz.getClassName());
		
		if (ms == null)
			ms = getSelector(clazz.getClassName());

		return ms != null && patch(clazz, ms);
	}
	
	/**
	 * 클래스를 변경한다.
	 * @param clazz
	 * @param methodSelector
	 * @return
	 */
	private boolean patch(ClassWrapper clazz, MethodSelector methodSelector) {
		// A method is hooked only if it passes both the filter-aware validation and the selector
		// match.
		return super.patchExecutor.patch(clazz, methodSelector, (m, c, s) ->
			PointCutValidator.validation(filter(), c.getClassName(), m)
			&& AsmPointCutUtility.isMethodOk(m, s));
	}
	
	/**
	 * 대상이 되는 클래스의 메소드를 찾은 후 변경
	 * 변경 여부를 return 한다.
	 * @param clazz
	 * @param methodSelector
	 * @return
	 */
	private boolean exception(ClassWrapper clazz, MethodSelector methodSelector) {
		// Every method passing both checks is hooked. The result is true if at least one method
		// was hooked.
		boolean isPatched = false;
		for (MethodWrapper methodWrapper : clazz.methodWrappers) {
			if (PointCutValidator.validation(clazz.getClassName(), methodWrapper) && AsmPointCutUtility.isMethodOk(methodWrapper, methodSelector)) {
				hook.patch(methodWrapper.mn);
				isPatched = true;
				Logger.info("I001", "[BCI ExceptionPointCut] " + clazz.getClassName() + "." + methodWrapper.getFullDescriptor(), (byte) 1);
			}
		}
		return isPatched;
	}
}
