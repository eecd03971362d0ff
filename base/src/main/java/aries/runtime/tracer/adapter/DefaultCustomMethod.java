/*
 * Profiles a custom-instrumented method as a nested entry on the current thread's active object.
 * start pushes a PiMethod stamped with the start offset and method CPU, and registers the method
 * descriptor with AgentText. It returns that entry as the token that end receives back. end fills
 * in the elapsed time and CPU, passes any attached throwable to ActiveObjectErrorRaiser, then pops
 * the entry.
 */
package aries.runtime.tracer.adapter;

import aries.base.ParameterWrapper;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IAdapterCustomMethod;
import aries.base.tracer.AgentText;
import aries.lang.profile.PiMethod;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

public class DefaultCustomMethod implements IAdapterCustomMethod {

    private final ActiveObjectMeter activeObjectMeter;

    public DefaultCustomMethod() {
        this.activeObjectMeter = ActiveObjectMeter.getInstance();
    }

    @Override
    public Object start(int originHash, String originFullDescriptor, int attachedHash, String attachedFullDescriptor, ParameterWrapper pw) {
        try {
            ActiveObject activeObject = this.activeObjectMeter.getOrNull();

            if (activeObject == null) {
                return null;
            }

            // Once the profile size limit is reached, no entry is made; the null return makes end
            // skip as well.
            if (activeObject.checkAllProfileMaxSize()) {
                return null;
            }

            PiMethod ilpo = new PiMethod(originHash, ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu), true);

            AgentText.addMethod(originHash, originFullDescriptor);
            activeObject.pushProfile(ilpo);

            return ilpo;
        } catch (Exception e) {
            // Failures are reported and null is returned, so the matching end call does nothing.
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
            return null;
        }
    }

    @Override
    public void end(Object returnObject, Object stat, Throwable attachedThrowable) {
        if (stat == null) {
            return;
        }

        try {
            ActiveObject activeObject = this.activeObjectMeter.getOrNull();

            if (activeObject == null) {
                return;
            }

            //==================================================================
            // For Profile
            //==================================================================
            PiMethod ilpo = (PiMethod) stat;
            // For example, stime 120 and a current offset of 170 give time 50; cpu is derived the
            // same way from scpu.
            ilpo.time = ProfileUtil.calculateStartTime(activeObject.startTime) - ilpo.stime;
            ilpo.cpu = ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu) - ilpo.scpu;

            // enable_method_exception_event is read on each call and passed along with the
            // throwable and its captured text.
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, attachedThrowable, catchException(attachedThrowable), ConfigCache.getBoolean("enable_method_exception_event"));

            activeObject.popProfile(ilpo);
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
        }
    }

    /**
     * Returns the method adapter's text for the throwable, or null if the adapter throws.
     */
    private String catchException(Throwable t) {
        try {
            return ProfileAdapter.getMethod().catchException(t);
        } catch (Throwable a) {
            Logger.info("B009", a, 10);
        }
        return null;
    }
}
