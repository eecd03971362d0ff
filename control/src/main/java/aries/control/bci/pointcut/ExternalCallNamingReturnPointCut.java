package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.ExternalCallNamingReturnFilter;
import aries.control.bci.filter.ExternalCallPointCutFilter;
import aries.control.bci.type.ExternalCallNamingReturn;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * 외부메소드 호출 이름 수집을 위한 클래스
 */
public class ExternalCallNamingReturnPointCut extends AbstractDefaultPointCut {
	private ClassSelector byReturn = null;
	private final IFilter externalCallNamingReturnFilter;

	/**
	 * 생성자
	 */
	public ExternalCallNamingReturnPointCut() {
		// The naming-return filter is created before refresh(), because refresh() refreshes it.
		this.externalCallNamingReturnFilter = new ExternalCallNamingReturnFilter();
		super.patchExecutor = new PatchExecutor(this.getClass(), ExternalCallNamingReturn.TYPE);
		super.filter = new ExternalCallPointCutFilter();
		this.refresh();
	}

	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		// Rebuilt from configuration on every refresh, replacing the earlier selector.
		byReturn = ClassSelector.create(ConfigCache.getValues("profile_externalcall_name_return"));
		super.filter.refresh();
		this.externalCallNamingReturnFilter.refresh();
	}

	/**
	 * byte code를 patch한다.
	 *
	 * @param loader
	 * @param classBeingRedefined Class 객체, null일 수도 있음
	 * @param classfileBuffer byte code
	 * @param clazz 클래스 객체
	 * @return Patch여부
	 */
	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper clazz) {
		// Two gates apply in order, the general filter and then the naming-return filter. Both
		// must pass before any lookup.
		if (!super.filter().allow(clazz)) {
			return false;
		}

		// 외부메소드 호출 이름 수집을 위한 대상 클래스 여부 검사
		if (!this.externalCallNamingReturnFilter.isA(clazz)) {
			return false;
		}

		// A class with no configured entry gets a null selector and is not patched.
		MethodSelector selector = this.byReturn.byClass(clazz.getClassName());
		return selector != null && patch(clazz, selector);
	}

	/**
	 * 클래스를 변경한다.
	 * @param cw
	 * @param selector
	 * @return
	 */
	private boolean patch(ClassWrapper cw, MethodSelector selector) {
		// A method is patched only if it passes the filter-aware validation and matches the
		// selector.
		return super.patchExecutor.patch(cw, selector, (m, c, s) ->
										PointCutValidator.validation(super.filter, c.getClassName(), m)
										&& AsmPointCutUtility.isMethodOk(m, s));
	}
}
