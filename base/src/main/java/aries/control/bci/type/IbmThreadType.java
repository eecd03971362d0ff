/*
 * Describes the thread hook type used on IBM VMs: keyed by this class's simple name and targeting
 * ProfileThread, its patches are built from AsmIbmThread with start hook profile(Thread, String)
 * and end hook end(Thread, Throwable); ThreadPointCut picks it when SystemProperty.IBM_VM is set.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileThread;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmIbmThread;

public class IbmThreadType extends SuperType {
	public static final IType TYPE = new IbmThreadType();

	private IbmThreadType() {
		super(IbmThreadType.class, ProfileThread.class);
	}

	@Override
	public Patch create() {
		return new Builder(getId(), this).newInstance(AsmIbmThread.class);
	}

	@Override
	public String start() {
		return "profile";
	}

	@Override
	public String startDescriptor() {
		return "(Ljava/lang/Thread;Ljava/lang/String;)V";
	}

	@Override
	public String end() {
		return "end";
	}

	@Override
	public String endDescriptor() {
		return "(Ljava/lang/Thread;Ljava/lang/Throwable;)V";
	}
}
