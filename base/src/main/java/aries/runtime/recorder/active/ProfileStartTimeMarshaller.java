/*
 * Marshals a profile's index and start nano time (0 when absent) into a variable-length list of
 * two shrunk integers, index first; readers must decode them in that order.
 */
package aries.runtime.recorder.active;

import aries.base.util.RawDataMarshaller;
import aries.lang.profile.PiData;
import aries.util.ImmutableByteArray;
import aries.util.Marshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;

public class ProfileStartTimeMarshaller {

    /**
     * The private constructor leaves INSTANCE as the only way to use this marshaller.
     */
    private ProfileStartTimeMarshaller() {
    }

    static public final Marshaller<PiData> INSTANCE = profile -> {
        ImmutableByteArray idxBytes = ShrankInt32Marshaller.marshall(profile.idx);
        ImmutableByteArray startNanoTimeBytes = ShrankInt64Marshaller.marshall(profile.getStartNanoTimeOrZero());

        return RawDataMarshaller.marshallVarLengthList(idxBytes, startNanoTimeBytes);
    };
}
