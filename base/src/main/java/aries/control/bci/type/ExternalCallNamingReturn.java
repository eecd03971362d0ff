/*
 * Describes a hook type keyed by this class's simple name and targeting ServiceNaming, whose
 * patches are built from AsmCaptureReturn with start hook naming, descriptor (String, Object, int)
 * returning void.
 */
package aries.control.bci.type;

import aries.base.profile.ServiceNaming;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmCaptureReturn;

public class ExternalCallNamingReturn extends SuperType {
	public static final IType TYPE = new ExternalCallNamingReturn();

	private ExternalCallNamingReturn() {
		super(ExternalCallNamingReturn.class, ServiceNaming.class);
	}

	@Override
	public Patch create() {
		return new Builder(getId(), this).newInstance(AsmCaptureReturn.class);
	}

	@Override
	public String start() {
		return "naming";
	}

	@Override
	public String startDescriptor() {
		return "(Ljava/lang/String;Ljava/lang/Object;I)V";
	}
}
