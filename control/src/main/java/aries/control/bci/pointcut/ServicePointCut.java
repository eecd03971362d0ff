/*
 * Instruments service entry points: classes found through configured class, superclass, interface
 * and pattern selectors, plus a built-in list of servlet and JSP classes when reserved services
 * are enabled. perform() does nothing when OpenTelemetry is enabled or the service filter rejects
 * the class. Otherwise it picks a MethodSelector, first tries the HTTP patch on methods whose
 * descriptor starts with a ServletRequest and ServletResponse pair, and falls back to the generic
 * service patch. It may also start the runtime module for the class loader and, after a successful
 * patch, trigger BootClassPointCut. Two PatchExecutors are kept, one per patch type.
 */
package aries.control.bci.pointcut;

import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.base.util.ArrayUtils;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.EJB3Filter;
import aries.control.bci.filter.ServicePointCutFilter;
import aries.control.bci.filter.ServletFilter;
import aries.control.bci.type.HttpServiceType;
import aries.control.bci.type.ServiceType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.control.util.ServletFilterCache;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;

public class ServicePointCut extends AbstractPointCut {

	/**
	 * Descriptor prefixes with no closing parenthesis, so a method taking extra parameters after
	 * the request and response still counts as HTTP.
	 */
	private static final String START_HTTP_SIGNATURE = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;";
	private static final String START_JAKARTA_HTTP_SIGNATURE = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;";
	private static final String JAVAX_SERVLET_HTTP_HTTPSERVLET = "javax.servlet.http.HttpServlet";
	private static final String JAKARTA_SERVLET_HTTP_HTTPSERVLET = "jakarta.servlet.http.HttpServlet";
	private static final String ALLAIRE_JRUN_JSP_HTTPJSPSERVLET = "allaire.jrun.jsp.HttpJSPServlet";
	private static final String JRUN_JSP_RUNTIME_HTTPJSPSERVLET = "jrun.jsp.runtime.HttpJSPServlet";
	private static final String WEBSPHERE_JAXRS_SERVER_IBMRESTSERVLET = "com.ibm.websphere.jaxrs.server.IBMRestServlet";
	private static final String COM_CAUCHO_JSP_JAVAPAGE = "com.caucho.jsp.JavaPage";
	private static final String COM_EVERMIND_SERVER_HTTP_JSPSERVLET = "com.evermind.server.http.JSPServlet";
	private static final String ORG_APACHE_JASPER_SERVLET_JSPSERVLET = "org.apache.jasper.servlet.JspServlet";
	private static final String WEBLOGIC_SERVLET_STUB = "weblogic.servlet.internal.ServletStubImpl";
	/**
	 * Full name-plus-descriptor entries used only when registering reserved classes in reserve();
	 * isHttp() uses the prefixes above instead.
	 */
	private static final String SERVICE_SIGNATURE = "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String JAKARTA_SERVICE_SIGNATURE = "service(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V";
	/**
	 * The WebLogic stub's execute takes a third FilterChainImpl parameter. Its descriptor still
	 * begins with START_HTTP_SIGNATURE, so the HTTP patch applies to it.
	 */
	private static final String WEBLOGIC_SERVICE_SIGNATURE = "execute(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Lweblogic/servlet/internal/FilterChainImpl;)V";
	/**
	 * Records servlet-filter classes that were patched, keyed by class name and loader.
	 */
	private final ServletFilterCache servletFilterCache = ServletFilterCache.getInstance();
	private final EJB3Filter ejb3Filter;
	private final ServletFilter servletFilter;
	/**
	 * Used for the fallback patch with ServiceType; the inherited patchExecutor carries
	 * HttpServiceType.
	 */
	private final PatchExecutor servicePatchExecutor;

	public ServicePointCut() {
		patchExecutor = new PatchExecutor(getClass(), HttpServiceType.TYPE);
		servicePatchExecutor = new PatchExecutor(getClass(), ServiceType.TYPE);
		filter = new ServicePointCutFilter();
		ejb3Filter = new EJB3Filter();
		servletFilter = new ServletFilter();
		refresh();
	}

	@Override
	public void refresh() {
		// Classes from "profile_service_class" and "application_start_point" are merged into one
		// selector.
		classSelector = ClassSelector.create((String[]) ArrayUtils.concatenate(
												ConfigCache.getValues("profile_service_class"),
												ConfigCache.getValues("application_start_point")));
		superSelector = ClassSelector.create(ConfigCache.getValues("profile_service_super"));
		interfaceSelector = ClassSelector.create(ConfigCache.getValues("profile_service_interface"));
		classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("profile_service_pattern"));
		access = CommonPointCutUtil.makeAccess(ConfigCache.getValues("profile_service_access"));
		// Must run after classSelector is rebuilt, because it adds to the new selector; run
		// earlier, the built-in entries would be lost.
		reserve();
		filter().refresh();
		ejb3Filter.refresh();
		servletFilter.refresh();
	}

	@Override
	public boolean isTarget(final String className) {
		// Name-only pre-check: the filter is consulted first, then a class is a target only if
		// some selector yields a MethodSelector for it.
		if (!filter().allow(className)) {
			return false;
		}
		return getSelector(className) != null;
	}

	@Override
	public boolean perform(final ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer,
			ClassWrapper cw) {
		if (ConfigCache.getBoolean("enable_opentelemetry")) {
			return false; // anyway don't
		}

		if (!filter().allow(cw)) {
			return false;
		}

		// The EJB3 and plain paths patch the same way; only a servlet filter also records its
		// success in servletFilterCache.
		if (ejb3Filter.access(cw)) {
			return perform(loader, cw);
		} else if (servletFilter.isA(cw.getClassName(), loader)) {
			// The cache entry is written only when patching succeeded, so servlet filters that
			// fail to patch are not recorded.
			final boolean result = perform(loader, cw);
			if (result) {
				servletFilterCache.put(cw.getClassName(), loader, true);
			}
			return result;
		}
		return perform(loader, cw);
	}

	private boolean perform(ClassLoader loader, ClassWrapper clazz) {
		// Null means no selector matched the class, so nothing is patched and the runtime module
		// is not started.
		final MethodSelector selector = getSelector(clazz);
		if (selector == null) {
			return false;
		}
		// The HTTP patch is tried first. Example: HttpServlet.service has descriptor
		// "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", which matches
		// START_HTTP_SIGNATURE, so it gets HttpServiceType; a method with any other descriptor
		// falls through to ServiceType.
		boolean isPatched = patchForHttpService(clazz, selector);
		if (!isPatched) {
			isPatched = patch(clazz, selector); // default servicePointcut
		}
		// Runs whenever a selector matched, even if neither patch succeeded.
		if (notYet(clazz)) {
			ModuleManager.startRuntimeModule(loader);
		}
		// The trigger fires only after an actual patch.
		if(isPatched) {
			BootClassPointCut.trigger();
		}
		return isPatched;
	}

	// 원격 호출 진입 클래스가 아닐 때만 런타임 모듈을 시작한다.
	private boolean notYet(final ClassWrapper cw) {
		return !"com.ibm.CORBA.iiop.ServerDelegate".equals(cw.getClassName())
				&& !"weblogic.rmi.internal.BasicServerRef".equals(cw.getClassName())
				&& !"jeus.ejb.baseimpl.RemoteInvokerServer".equals(cw.getClassName())
				&& !"org.jboss.as.ejb3.remote.protocol.versionone.MethodInvocationMessageHandler"
						.equals(cw.getClassName());
	}

	private boolean patchForHttpService(ClassWrapper clazz, MethodSelector selector) {
		// A method is patched only if it passes the validator with the configured access, matches
		// the selector and has an HTTP descriptor.
		return patchExecutor.patch(clazz, selector,
				(m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m, access)
						&& AsmPointCutUtility.isMethodOk(m, s) && isHttp(m.mn.desc));
	}

	// XXX : 정리하기.
	private boolean patch(ClassWrapper clazz, MethodSelector selector) {
		// The same checks as the HTTP patch, minus the descriptor test, so any selected method
		// qualifies.
		return servicePatchExecutor.patch(clazz, selector,
				(m, c, s) -> PointCutValidator.validation(filter(), c.getClassName(), m, access)
						&& AsmPointCutUtility.isMethodOk(m, s));
	}

	private void reserve() {
		// With "enable_reserved_service" off, only configured classes are selected.
		if (ConfigCache.getBoolean("enable_reserved_service")) {
			classSelector.add(JAVAX_SERVLET_HTTP_HTTPSERVLET, SERVICE_SIGNATURE);
			classSelector.add(JAKARTA_SERVLET_HTTP_HTTPSERVLET, JAKARTA_SERVICE_SIGNATURE);
			classSelector.add(ALLAIRE_JRUN_JSP_HTTPJSPSERVLET, SERVICE_SIGNATURE);
			classSelector.add(JRUN_JSP_RUNTIME_HTTPJSPSERVLET, SERVICE_SIGNATURE);
			classSelector.add(WEBSPHERE_JAXRS_SERVER_IBMRESTSERVLET, SERVICE_SIGNATURE);
			classSelector.add(COM_CAUCHO_JSP_JAVAPAGE, SERVICE_SIGNATURE);
			classSelector.add(COM_EVERMIND_SERVER_HTTP_JSPSERVLET, SERVICE_SIGNATURE);
			classSelector.add(WEBLOGIC_SERVLET_STUB, WEBLOGIC_SERVICE_SIGNATURE);
			classSelector.add(ORG_APACHE_JASPER_SERVLET_JSPSERVLET, SERVICE_SIGNATURE);
		}
	}

	/**
	 * Answers for one method whether it matches the selector resolved for its class, without
	 * patching anything.
	 */
	boolean isTargetService(final ClassWrapper clazz, final MethodWrapper methodWrapper) {
		return AsmPointCutUtility.isMethodOk(methodWrapper, getSelector(clazz));
	}

	/**
	 * Gets the bare descriptor from m.mn.desc, without the method name, which is why the prefixes
	 * start with "(".
	 */
	private boolean isHttp(final String signature) {
		return signature.startsWith(START_HTTP_SIGNATURE)
				|| signature.startsWith(START_JAKARTA_HTTP_SIGNATURE);
	}
}
