/*
 * Traces Redis commands sent through the io.lettuce.core client as outgoing external calls, using
 * the same start/end handle protocol as the older client's tracer. start also reads the endpoint's
 * "channel" field by reflection and parses a host and port from its string into the thread's
 * OUTGOING topology entry. When a channel is found, the call is named by that address; otherwise
 * it is named by the command message. end measures the call. In topology mode, end attaches either
 * the parsed IP and port or, when no address was parsed, a custom external call keyed by the
 * method hash. If start fails, it resets the call state and topology entry itself, because end
 * will not run for a null handle.
 */
package aries.runtime.lettuce;

import aries.base.AgentContext;
import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileMeasure;
import aries.base.profile.ProfileTopology;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
import aries.base.util.ClassUtility;
import aries.core.ActiveServiceStatusCodeDef;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiMessage;
import aries.lang.profile.PiTopology;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.adapter.ProfileAdapter;
import aries.util.HashUtil;
import aries.util.StringUtils;

import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.ProtocolKeyword;
import io.lettuce.core.protocol.RedisCommand;

public class LettuceTrace implements IProfileMeasure {
    /**
     * Name of the declared field read reflectively from the endpoint object.
     */
    private static final String FIELD_NAME = "channel";

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * The endpoint is taken from parameter.getThis(), and the command from the first argument.
     */
    public Object start(int hash, String fullDescriptor, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return null;
        }

        Object command = parameter.get(0);
        if (!(command instanceof RedisCommand)) {
            return null;
        }

        try {
            AgentText.addMethod(hash, fullDescriptor);

            ProfileTopology.put(activeObject.thread, IncomingOutgoing.OUTGOING);

            PiMessage profileMessage = new PiMessage(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu), createMessage(command), 0);
            PiExternalCall profileExternalCall = new PiExternalCall(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu));
            // Kept for createCustomExternalCall, which uses this hash when no remote address was
            // parsed.
            profileExternalCall.methodDescriptionHash = hash;

            activeObject.externalCallStarted = true;
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTING;

            String channelString = getChannelString(parameter.getThis());
            if (channelString != null) {
                // Reads back the entry put just above, and parse fills its remoteAddress and
                // remotePort.
                PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.OUTGOING);
                parse(channelString, profileTopology);
                String remoteAddress = profileTopology.remoteAddress + ":" + profileTopology.remotePort;
                if (!isSupport()) {
                    remoteAddress = String.format("[REDIS_CHANNEL] %s", profileTopology.remoteAddress + ":" + profileTopology.remotePort);
                }
                externalCallNaming(RemoteCallTypeDef.REDIS, remoteAddress, activeObject, profileExternalCall);
            } else {
                // With no channel, the naming hash depends on the command text, as in the message.
                externalCallNaming(RemoteCallTypeDef.REDIS, profileMessage.message, activeObject, profileExternalCall);
            }

            activeObject.externalCall = profileExternalCall;
            activeObject.externalCallType = profileExternalCall.xtype;

            ProfileUtil.addProfile(activeObject, profileMessage);
            activeObject.pushProfile(profileExternalCall);

            return profileExternalCall;
        } catch (Exception e) {
            // Clears the started flag, the current call and outgoingType, then removes the
            // topology entry, since a null return means end does nothing.
            initializeStatus(activeObject);
            ProfileTopology.remove(activeObject.thread, activeObject.outgoingType);
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
            return null;
        }
    }

    /**
     * Any exception while checking capability 5 counts as unsupported. That affects both the
     * naming prefix in start and topology reporting in end.
     */
    private boolean isSupport() {
        try {
            return AgentContext.isSupport((short) 5);
        } catch (Exception e) {
            return false;
        }
    }

    private void externalCallNaming(byte type, String name, ActiveObject activeObject, PiExternalCall profileExternalCall) {
        activeObject.externalCallName = name;
        profileExternalCall.xtype = type;
        profileExternalCall.namingHash = HashUtil.hash(name);
        AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
    }

    private void parse(String value, PiTopology profileTopology) {
        if (value == null) {
            return;
        }

        try {
            int index1 = value.lastIndexOf("/");
            int index2 = value.lastIndexOf(":");
            if (index1 > -1 && (index1 < index2)) {
                profileTopology.remoteAddress = value.substring(index1 + 1, index2);
                profileTopology.remotePort = Integer.parseInt(value.substring(index2 + 1, value.length() - 1));
            }
        } catch (Exception ignored) {
            // A malformed port is logged, and the fields parsed so far are kept.
            Logger.info("I001", ignored);
        }
    }

    /**
     * Requires the thread's OUTGOING entry. A null remoteAddress falls back to a custom call keyed
     * by the method hash; otherwise, for a REDIS call, the parsed IP and port are attached.
     */
    private void createOutgoingOtherThings(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.OUTGOING);
        if (profileTopology == null || profileTopology.incomingOutgoing != IncomingOutgoing.OUTGOING) {
            return;
        }

        if (profileTopology.remoteAddress == null) {
            profileExternalCall.outgoingRemoteCallInfo = createCustomExternalCall(profileExternalCall.methodDescriptionHash);
            return;
        }

        if (activeObject.externalCallType == RemoteCallTypeDef.REDIS) {
            profileExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(RemoteCallTypeDef.REDIS, new IpPort(profileTopology.remoteAddress, profileTopology.remotePort));
        }
    }

    private OutgoingRemoteCallInfoStatus createCustomExternalCall(int hash) {
        // A zero method hash leaves outgoingRemoteCallInfo null.
        if (hash == 0) {
            return null;
        }
        return OutgoingRemoteCallInfoStatus.createCustomExternalCall(hash);
    }

    /**
     * Matches on the simple class name. ClusterNodeEndpoint and PubSubEndpoint read the field as
     * declared in their superclass, and DefaultEndpoint reads it from its own class. Any other
     * class, or a null field value, gives null.
     */
    private String getChannelString(Object defaultEndpoint) {
        if (defaultEndpoint == null) {
            return null;
        }

        Class<?> clazz = defaultEndpoint.getClass();
        Object fieldValue = null;
        if ("ClusterNodeEndpoint".equals(clazz.getSimpleName())) {
            fieldValue = ClassUtility.getDeclaredFieldValue(defaultEndpoint, clazz.getSuperclass(), FIELD_NAME);
        } else if ("PubSubEndpoint".equals(clazz.getSimpleName())) {
            fieldValue = ClassUtility.getDeclaredFieldValue(defaultEndpoint, clazz.getSuperclass(), FIELD_NAME);
        } else if ("DefaultEndpoint".equals(clazz.getSimpleName())) {
            fieldValue = ClassUtility.getDeclaredFieldValue(defaultEndpoint, clazz, FIELD_NAME);
        }

        if (fieldValue != null) {
            return fieldValue.toString();
        }
        return null;
    }

    /**
     * stat is the handle returned by start, and a null value is ignored.
     */
    public void end(Object stat, Throwable throwable) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (stat == null || activeObject == null) {
            return;
        }

        PiExternalCall profileExternalCallOrNull = null;
        try {
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;

            // Measuring comes first because the later steps read the measured call, which is null
            // when stat is not a PiExternalCall.
            profileExternalCallOrNull = measureProfileOrNull(activeObject, stat, throwable);
            ensureChangedName(activeObject, profileExternalCallOrNull);

            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, throwable, (short) 1014, catchExceptionOrNull(stat, throwable), ConfigCache.getBoolean("enable_externalcall_exception_event"));
            whenEnableTopologyMode(activeObject, profileExternalCallOrNull);
            updateExternalCallInActiveObjectState(activeObject, profileExternalCallOrNull);
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
        } finally {
            // Runs even after a caught exception, so statistics, state reset, profile pop and
            // topology removal always follow a non-null stat.
            StatisticProcessor.addExternalCall(activeObject, profileExternalCallOrNull);
            initializeStatus(activeObject);
            activeObject.popProfile(profileExternalCallOrNull);
            ProfileTopology.remove(activeObject.thread, activeObject.outgoingType);
        }
    }

    /**
     * Elapsed time is measured from stime, and CPU is the current external-call CPU minus scpu.
     * errTextKey is 1 only when a throwable was passed. guidOrNull is read from
     * activeObject.externalCall, which is cleared later in end's finally block.
     */
    private PiExternalCall measureProfileOrNull(ActiveObject activeObject, Object stat, Throwable throwable) {
        if (stat instanceof PiExternalCall) {
            PiExternalCall profileExternalCall = (PiExternalCall) stat;
            profileExternalCall.xtype = activeObject.externalCallType;
            profileExternalCall.time = ProfileUtil.calculateElapsedTime(activeObject.startTime, profileExternalCall.stime);
            profileExternalCall.cpu = ProfileUtil.calculateProfileExternalCallCpuTime(activeObject.startCpu) - profileExternalCall.scpu;
            profileExternalCall.errTextKey = (throwable != null ? 1 : 0);
            profileExternalCall.guidOrNull = activeObject.externalCall != null ? activeObject.externalCall.guidOrNull : null;
            return profileExternalCall;
        }
        return null;
    }

    /**
     * Recomputes and registers the hash when the name changed during the call.
     */
    private void ensureChangedName(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        if (activeObject.externalCallNameChanged && profileExternalCall != null) {
            activeObject.externalCallNameChanged = false;
            profileExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
            AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
        }
    }

    /**
     * Any Throwable from the adapter is logged under "B009" and gives a null exception text.
     */
    private String catchExceptionOrNull(Object stat, Throwable throwable) {
        try {
            return ProfileAdapter.getExternalCall().catchException(null, stat, throwable);
        } catch (Throwable t) {
            Logger.info("B009", t, 10);
        }
        return null;
    }

    /**
     * The count always grows, but the time grows only by a measured call's time.
     */
    private void updateExternalCallInActiveObjectState(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        activeObject.externalCallCount++;
        activeObject.externalCallTime += profileExternalCall != null ? profileExternalCall.time : 0;
    }

    /**
     * Setting outgoingType to NONE decides the key later passed to ProfileTopology.remove.
     */
    private void initializeStatus(ActiveObject activeObject) {
        activeObject.externalCallStarted = false;
        activeObject.externalCall = null;
        activeObject.outgoingType = IncomingOutgoing.NONE;
    }

    /**
     * Besides capability support, topology mode and a measured call, the call type recorded in
     * start must be REDIS.
     */
    private void whenEnableTopologyMode(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        if (false == isSupport() || false == StrictAssociateBaseConfigValue.enableTopologyMode()) {
            return;
        }

        if (profileExternalCall == null) {
            return;
        }

        if (activeObject.externalCallType == RemoteCallTypeDef.REDIS) {
            createOutgoingOtherThings(activeObject, profileExternalCall);
        }
    }

    private String createMessage(Object obj) {
        String command = getCommand(obj);
        String args = getArgs(obj);
        // A null command or null arguments are printed as "null", e.g. "[REDIS] : GET, null".
        return String.format("[REDIS] : %s, %s", command, args);
    }

    /**
     * Any Throwable while reading the type gives null.
     */
    private String getCommand(Object command) {
        try {
            if (false == (command instanceof RedisCommand)) {
                return null;
            }
            RedisCommand rCommand = (RedisCommand) command;
            ProtocolKeyword protocolKeyword = rCommand.getType();
            if (protocolKeyword == null) {
                return null;
            }
            return protocolKeyword.name().toUpperCase();
        } catch (Throwable ignored) {
        }
        return null;
    }

    private String getArgs(Object command) {
        String message = null;
        try {
            if (false == (command instanceof RedisCommand)) {
                return message;
            }
            RedisCommand rCommand = (RedisCommand) command;
            CommandArgs args = rCommand.getArgs();
            if (args != null) {
                // Uses the command-string form of the arguments, with no CRLF replacement.
                message = args.toCommandString();
            }
            // Only text strictly longer than lettuce_args_length is cut and gets "..." appended;
            // text exactly at the limit stays as it is.
            if (message != null && !message.isEmpty() && message.length() > ConfigCache.getInt("lettuce_args_length")) {
                message = StringUtils.truncate(message, ConfigCache.getInt("lettuce_args_length")) + "...";
            }
            return message;
        } catch (Throwable ignored) {
        }
        return message;
    }
}
