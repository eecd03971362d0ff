package aries.control.bci.pointcut;

import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.DeployWarFilter;
import aries.control.bci.type.DeployWarType;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.org.objectweb.asm.extend.ClassWrapper;

/**
 * WAR 배포를 위한 class
 */
public class DeployWarPointCut extends AbstractPointCut {
	
	/**
	 * 생성자
	 */
	public DeployWarPointCut() {
		// The patch executor and filter are assigned before refresh(), because refresh() calls
		// filter().refresh().
		super.patchExecutor = new PatchExecutor(this.getClass(), DeployWarType.INSTANCE);
		super.filter = new DeployWarFilter();
		this.refresh();		
	}
	
	/**
	 * refresh() 함수 오버라이딩
	 */
	@Override
	public void refresh() {
		super.classSelector = new ClassSelector();
		// An entry is a class name plus a method name, with or without its JVM descriptor. Both
		// deployWAR overloads are listed so either signature is selected.
		super.classSelector.add("org.apache.catalina.startup.HostConfig", "deployWAR(Ljava/lang/String;Ljava/io/File;Ljava/lang/String;)V");
		super.classSelector.add("org.apache.catalina.startup.HostConfig", "deployWAR(Lorg/apache/catalina/util/ContextName;Ljava/io/File;)V");
		super.classSelector.add("jeus.deploy.deployer.DeploymentAdministrator", "distribute");
		super.classSelector.add("weblogic.application.internal.BaseDeployment", "prepare");
		super.classSelector.add("com.ibm.ws.runtime.component.ApplicationMgrImpl", "initializeApplication(Ljava/lang/String;Ljava/lang/String;ZZ)Lcom/ibm/ws/runtime/component/DeployedApplicationImpl;");
		super.classSelector.add("aries.control.bci.pointcut.DeployWarPointCutTest$TestDataClass", "deployWAR(Ljava/lang/String;Ljava/io/File;Ljava/lang/String;)V");// TEST
		super.filter().refresh();
	}
	
	/**
	 * 인자로 입력된 className 가 적용 대상이 맞는지 검사한다.
	 * 
	 * @param className
	 * @return 검사 결과
	 */
	@Override
	public boolean isTarget(String className) {
		// A class is a target only if the filter allows it and the selector has an entry for its
		// name.
		if (!super.filter().allow(className))
			return false;
		MethodSelector ms = super.classSelector.byClass(className);
		return ms != null;
	}
	
	/**
	 * byte code를 patch한다.
	 * @param loader
	 * @param classBeingRedefined Class 객체, null일수도 있음
	 * @param classfileBuffer byte code
	 * @param cw 클래스 객체
	 * @return Patch여부
	 */
	@Override
	public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
		if (!super.filter().allow(cw))
			return false;

		MethodSelector ms = super.classSelector.byClass(cw.getClassName());
		// If no selector exists for the class, nothing is patched and false is returned.
		return ms != null && patch(cw, ms);
	}
	
	/**
	 * 클래스를 변경한다.
	 * @param cw
	 * @param methodSelector
	 * @return
	 */
	private boolean patch(ClassWrapper cw, MethodSelector methodSelector) {
		// A method is patched only if it matches the selector. No extra validation is applied
		// here.
		return super.patchExecutor.patch(cw, methodSelector, (m, c, s) -> AsmPointCutUtility.isMethodOk(m, s));
	}
}
