/*
 * Describes the standard thread hook type: keyed by this class's simple name and targeting
 * ProfileThread, its patches are built from AsmThread with start hook profile(Thread, String) and
 * end hook end(Thread, Throwable); ThreadPointCut uses it on non-IBM VMs.
 */
package aries.control.bci.type;

import aries.base.profile.ProfileThread;
import aries.control.bci.Builder;
import aries.control.bci.IType;
import aries.control.bci.Patch;
import aries.control.bci.asm.AsmThread;

public class ThreadType extends SuperType {
	public static final IType TYPE = new ThreadType();

	private ThreadType() {
		super(ThreadType.class, ProfileThread.class);
	}

	@Override
	public Patch create() {
		return new Builder(getId(), this).newInstance(AsmThread.class);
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
