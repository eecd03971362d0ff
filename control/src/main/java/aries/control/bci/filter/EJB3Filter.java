/*
 * Matches classes annotated javax.ejb.Stateless or javax.ejb.Stateful, gated by the @EJB3 entry in
 * the profile_service_class or profile_externalcall_class settings. allow serves the external-call
 * setting and access serves the service setting. If both settings contain @EJB3, both checks are
 * disabled. The printLog flag limits each instance to one info message.
 */
package aries.control.bci.filter;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.IFilter;
import aries.control.pointcut.ClassSelector;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassWrapper;

@Deprecated
public class EJB3Filter extends AbstractFilter implements IFilter {

	private boolean printLog = false;

	private String[] annotations = null;

	public EJB3Filter() {
		super();
	}

	public EJB3Filter(String[] annotations) {
		super();
		this.annotations = annotations;
	}

	@Override
	public boolean allow(ClassWrapper cw) {
		return !ignore(cw) && this.isEnabledEJB3Trace() && this.isA(cw) && this.usedProfileExternalCall();
	}

	@Override
	public boolean ignore(ClassWrapper cw) {
		return false;
	}

	@Override
	public boolean isA(ClassWrapper cw) {
		// The annotations field is overwritten with the class's own annotations on every call, so
		// a value passed to the constructor does not survive. Class names containing $$$ are
		// rejected.
		annotations = AsmUtility.getAnnotations(cw);
		if (cw.getClassName().contains("$$$") || annotations == null) {
			return false;
		}

		for (String annotation : annotations) {
			if ("javax.ejb.Stateless".equals(annotation) || "javax.ejb.Stateful".equals(annotation)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isA(String className) {
		return false;
	}

	public boolean access(ClassWrapper cw) {
		return this.isEnabledEJB3Trace() && this.isA(cw) && this.usedProfileService();
	}

	private boolean usedProfileService() {
		// The length check avoids building a selector when the key has no values.
		return ConfigCache.getValues("profile_service_class").length != 0
				&& ClassSelector.create(ConfigCache.getValues("profile_service_class")).containsKey("@EJB3");
	}

	private boolean usedProfileExternalCall() {
		return ConfigCache.getValues("profile_externalcall_class").length != 0
				&& ClassSelector.create(ConfigCache.getValues("profile_externalcall_class")).containsKey("@EJB3");
	}

	private boolean isEnabledEJB3Trace() {
		// Setting @EJB3 in both keys disables the trace, and the warning is logged only once per
		// instance.
		if (usedProfileService() && usedProfileExternalCall()) {
			if (!printLog) {
				Logger.info("I001", "Do not use @EJB3 option profile_service and profile_externalcall at the same time.");
				printLog = true;
			}
			return false;
		}

		// Example: if @EJB3 appears only under profile_service_class, enable is true, so access
		// can pass while allow fails on usedProfileExternalCall.
		boolean enable = usedProfileService() || usedProfileExternalCall();
		if (enable && !printLog) {
			Logger.info("I001", "Enable EJB3 Trace.");
			printLog = true;
		}
		return enable;
	}


}
