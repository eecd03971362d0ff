package aries.control.bci.pointcut;

import aries.base.config.ConfigCache;
import aries.control.IFilter;
import aries.control.bci.PatchCallbackWithOrder;
import aries.control.bci.PatchExecutor;
import aries.control.bci.PerformExecutor;
import aries.control.bci.filter.ExternalCallNamingParameterFilter;
import aries.control.bci.filter.ExternalCallPointCutFilter;
import aries.control.bci.type.ExternalCallNamingParameter;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringKeyHashtable;

/**
 * 외부메소드 호출 이름 수집을 변경하는 PointCut 클래스
 */
public class ExternalCallNamingParameterPointCut extends AbstractDefaultPointCut {
	private final PatchCallbackWithOrder patchCallback;
	private final IFilter externalCallNamingParameterFilter;
	private final PerformExecutor performExecutor; 
	private ClassSelector byParameter;

	/**
	 * 생성자
	 */
	public ExternalCallNamingParameterPointCut() {
		super.patchExecutor = new PatchExecutor(this.getClass(), ExternalCallNamingParameter.TYPE);
		super.filter = new ExternalCallPointCutFilter();
		this.patchCallback = new PatchCallbackWithOrder(super.filter);
		this.performExecutor = new PerformExecutor(this, super.patchExecutor, this.patchCallback);
		this.externalCallNamingParameterFilter = new ExternalCallNamingParameterFilter();
		this.refresh();
	}

	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		StringKeyHashtable parsedParameter = ConfigCache.getHashtableForValues("profile_externalcall_name_param");
		byParameter = ClassSelector.create(parsedParameter);
		patchCallback.setParameter(parsedParameter);

		super.filter().refresh();
		this.externalCallNamingParameterFilter.refresh();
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
		// 외부메소드 호출 이름 수집을 변경하기 위한 대상 클래스 여부 검사
		if (!this.externalCallNamingParameterFilter.isA(clazz)) {
			return false;
		}

		return this.performExecutor.perform(clazz, byParameter);
	}
}
