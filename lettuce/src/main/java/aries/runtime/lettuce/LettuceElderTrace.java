/*
 * Traces Redis commands sent through the com.lambdaworks.redis client as outgoing external calls,
 * recorded on the current ActiveObject. start adds a message entry with the command and its
 * arguments and marks the thread's topology as outgoing. It then pushes a new PiExternalCall and
 * returns it as the handle. end takes that handle back as stat, fills in timing, error flag and
 * guid, and reports exceptions and topology; its finally block updates statistics, clears the call
 * state, pops the profile and removes the topology entry. capture adds a standalone connect
 * message without opening an external call.
 */
package aries.runtime.lettuce;

import aries.base.AgentContext;
import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileLettuceElder;
import aries.base.profile.ProfileTopology;
import aries.base.statistic.StatisticProcessor;
import aries.base.tracer.AgentText;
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

import com.lambdaworks.redis.RedisURI;
import com.lambdaworks.redis.protocol.CommandArgs;
import com.lambdaworks.redis.protocol.ProtocolKeyword;
import com.lambdaworks.redis.protocol.RedisCommand;

public class LettuceElderTrace implements IProfileLettuceElder {

    /**
     * Shared meter used by every entry method to fetch the current ActiveObject; a null result
     * means nothing is recorded.
     */
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * Returns null when there is no active object or the first argument is not a RedisCommand; end
     * returns at once for a null stat, so such calls leave no trace.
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

            // The OUTGOING entry put here is what createOutgoingOtherThings later requires; end's
            // finally block removes it.
            ProfileTopology.put(activeObject.thread, IncomingOutgoing.OUTGOING);

            // The message and the external call take their start and CPU offsets from the same
            // activeObject baselines.
            PiMessage profileMessage = createMessage(activeObject, command);
            PiExternalCall profileExternalCall = createExternalCall(activeObject, hash);

            activeObject.externalCallStarted = true;
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTING;

            // The call is named by the whole message text, so the naming hash changes whenever the
            // command or its argument string differs.
            externalCallNaming(RemoteCallTypeDef.REDIS, profileMessage.message, activeObject, profileExternalCall);

            activeObject.externalCall = profileExternalCall;
            activeObject.externalCallType = profileExternalCall.xtype;

            // The message is added before the external call is pushed.
            ProfileUtil.addProfile(activeObject, profileMessage);
            activeObject.pushProfile(profileExternalCall);

            return profileExternalCall;
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
            return null;
        }
    }

    private PiMessage createMessage(ActiveObject activeObject, Object command) {
        return new PiMessage(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu), createMessage(command), 0);
    }

    private PiExternalCall createExternalCall(ActiveObject activeObject, int hash) {
        return new PiExternalCall(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu), 0, hash);
    }


    /**
     * Any exception while checking capability 5 counts as unsupported, which turns off topology
     * reporting in whenEnableTopologyMode.
     */
    private boolean isSupport() {
        try {
            return AgentContext.isSupport((short) 5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the name on the active object, sets the type and hash on the call, and registers the
     * hash-to-name text with AgentText.
     */
    private void externalCallNaming(byte type, String name, ActiveObject activeObject, PiExternalCall profileExternalCall) {
        activeObject.externalCallName = name;
        profileExternalCall.xtype = type;
        profileExternalCall.namingHash = HashUtil.hash(name);
        AgentText.addExternalCallName(profileExternalCall.namingHash, activeObject.externalCallName);
    }

    private void createOutgoingOtherThings(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        PiTopology profileTopology = ProfileTopology.get(activeObject.thread, IncomingOutgoing.OUTGOING);
        if (profileTopology == null || profileTopology.incomingOutgoing != IncomingOutgoing.OUTGOING) {
            return;
        }

        profileExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall(RemoteCallTypeDef.REDIS, new IpPort("0.0.0.0", -1));
    }

    /**
     * stat is the handle returned by start.
     */
    public void end(Object stat, Throwable throwable) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (stat == null || activeObject == null) {
            return;
        }

        PiExternalCall profileExternalCallOrNull = null;
        try {
            activeObject.activeServiceStatusCode = ActiveServiceStatusCodeDef.EXTERNALCALL_EXECUTED;

            // Measuring comes first because ensureChangedName and
            // updateExternalCallInActiveObjectState read the measured call, and it may be null.
            profileExternalCallOrNull = measureProfileOrNull(activeObject, stat, throwable);
            ensureChangedName(activeObject, profileExternalCallOrNull);

            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccurThrowable(activeObject, throwable, (short) 1014, catchExceptionOrNull(stat, throwable), ConfigCache.getBoolean("enable_externalcall_exception_event"));
            whenEnableTopologyMode(activeObject, profileExternalCallOrNull);
            updateExternalCallInActiveObjectState(activeObject, profileExternalCallOrNull);
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
        } finally {
            // Runs even after a caught exception, so statistics, state reset, profile pop and
            // topology removal happen once per non-null stat.
            StatisticProcessor.addExternalCall(activeObject, profileExternalCallOrNull);
            initializeStatus(activeObject);
            activeObject.popProfile(profileExternalCallOrNull);
            ProfileTopology.remove(activeObject.thread, activeObject.outgoingType);
        }
    }

    /**
     * Records only a message line for a connection. A RedisURI argument is shown as host and port.
     */
    @Override
    public void capture(int hash, String fullDescriptor, Parameter parameter) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        PiMessage profileMessage = new PiMessage(ProfileUtil.calculateStartTime(activeObject.startTime), ProfileUtil.calculateProfileMethodCpuTime(activeObject.startCpu), createConnectMessage(parameter.get(0)), 0);
        ProfileUtil.addProfile(activeObject, profileMessage);
    }

    /**
     * Time is the elapsed time since the call's stime, and CPU is the current external-call CPU
     * minus the scpu captured in start. guidOrNull is still readable because initializeStatus
     * clears activeObject.externalCall only later, in end's finally block.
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
     * If the name was replaced during the call, the hash is recomputed from the new name and
     * registered so the stored hash matches it.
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
     * The count grows even when no call was measured; in that case the added time is 0.
     */
    private void updateExternalCallInActiveObjectState(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        activeObject.externalCallCount++;
        activeObject.externalCallTime += profileExternalCall != null ? profileExternalCall.time : 0;
    }

    /**
     * Resets outgoingType to NONE, which end then passes to ProfileTopology.remove.
     */
    private void initializeStatus(ActiveObject activeObject) {
        activeObject.externalCallStarted = false;
        activeObject.externalCall = null;
        activeObject.outgoingType = IncomingOutgoing.NONE;
    }

    /**
     * Needs capability support, topology mode enabled and a measured call; if any is missing, no
     * remote info is attached.
     */
    private void whenEnableTopologyMode(ActiveObject activeObject, PiExternalCall profileExternalCall) {
        if (false == isSupport() || false == StrictAssociateBaseConfigValue.enableTopologyMode()) {
            return;
        }

        if (profileExternalCall == null) {
            return;
        }

        createOutgoingOtherThings(activeObject, profileExternalCall);
    }

    private String createConnectMessage(Object obj) {
        if (obj instanceof RedisURI) {
            RedisURI url = ((RedisURI) obj);
            return String.format("[Redis Connect] : Host=%s, port=%s", url.getHost(), url.getPort());
        }

        // Non-URI arguments fall back to toString, and null gives an empty string.
        return obj == null ? "" : obj.toString();
    }

    /**
     * String.format prints a null part as "null", e.g. "[Redis] : GET, null" when there are no
     * arguments.
     */
    private String createMessage(Object obj) {
        String command = getCommand(obj);
        String args = getArgs(obj);
        return String.format("[Redis] : %s, %s", command, args);
    }

    /**
     * Any Throwable while reading the type gives null rather than failing the trace.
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
                // CRLF pairs become spaces so the argument text stays on one line.
                message = args.toString().replace("\r\n", " ");
            }
            // Only text strictly longer than lettuce_args_length is cut. With a limit of 10, a
            // 15-character string is truncated and gets "..." appended, while a 10-character
            // string stays as it is.
            if (message != null && !message.isEmpty() && message.length() > ConfigCache.getInt("lettuce_args_length")) {
                message = StringUtils.truncate(message, ConfigCache.getInt("lettuce_args_length")) + "...";
            }
            return message;
        } catch (Throwable ignored) {
        }
        return message;
    }
}
