/*
 * Queues a transaction's profile entries through RawDataSender, but only when the transaction ran
 * long enough or recorded an error. Arrays of 4096 or more entries are split at boundaries that
 * the active object computes. Each piece is marshalled with the transaction id and service hash
 * before it is queued.
 */
package aries.runtime.tracer;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.Config;
import aries.base.log.Logger;
import aries.lang.profile.PiData;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.ImmutableByteArray;

import java.util.Arrays;

public class ProfileSender {

    private ProfileSender() {
    }

    public static void enqueueSending(ActiveObject ao, long elapsedTime) {
        if (collectProfile(elapsedTime) || ao.errorTypeOrZero != 0) {
            enqueueSending(ao.remain(), ao);
        }
    }

    public static void enqueueSending(PiData[] pro, ActiveObject ao) {
        try {
            int length = pro.length;
            // Consecutive boundaries form half-open ranges, so [0, 4000, 8000] yields two chunks.
            // If splitting throws, the whole array is sent below in one piece.
            if (length >= 4096) {
                ao.initPositionOfBufferSize(length);
                int loopMinus = ao.positionOfBufferSize.length - 1;
                for (int i = 0; i < loopMinus; i++) {
                    enqueueSending0(Arrays.copyOfRange(pro, ao.positionOfBufferSize[i], ao.positionOfBufferSize[i + 1]), ao);
                }
                return;
            }
        } catch (Exception e) {
            Logger.info("I013", e);
        }

        enqueueSending0(pro, ao);
    }

    private static void enqueueSending0(PiData[] pro, ActiveObject ao) {
        ImmutableByteArray profileBuffer = RawDataFromAgentObjectOfRuntimeModule.marshallProfileList(ao.txid, ao.serviceHash, pro);

        // Oversized buffers are only logged; they are still queued.
        if (profileBuffer.length() > 786432) {
            Logger.info("I001", "Warning " + ao.serviceName + " profile length is too large.(" + profileBuffer.length() + ")");
        }

        RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, 7, profileBuffer);
    }

    private static boolean collectProfile(long elapsedTime) {
        // A threshold of 0 sends every profile. Otherwise elapsed must exceed the threshold, so an
        // elapsed time of 100 against a threshold of 100 is not enough.
        return ((Config.collect_profile_base_on_transaction_time < elapsedTime) || (Config.collect_profile_base_on_transaction_time == 0));
    }

}
