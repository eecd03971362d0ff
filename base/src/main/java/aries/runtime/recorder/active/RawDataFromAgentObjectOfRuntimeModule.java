/*
 * Turns the runtime agent's in-memory records (active services, finished transactions, profile
 * entries, stack-trace samples, connection counts and several metric records) into
 * ImmutableByteArray payloads. Almost every encoder builds a positional list with
 * RawDataMarshaller.marshallVarLengthList, taking one marshalled value per field in a fixed order.
 * Nested records such as remote-call info and host ports are encoded by their own Marshaller and
 * dropped in as a single element. Optional values go through NullableMarshaller, and arrays of
 * records through VarLengthListMarshaller. Profile entries are dispatched on their type byte to a
 * per-type detail encoder. The class holds nothing but static final constants, so callers share no
 * changing state.
 */
package aries.runtime.recorder.active;

import aries.base.marshalldata.StackTraceMarshallData;
import aries.base.marshalldata.VarLengthListMarshaller;
import aries.base.util.RawDataMarshaller;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiAsyncCall;
import aries.lang.profile.PiBatch;
import aries.lang.profile.PiData;
import aries.lang.profile.PiDbMessage;
import aries.lang.profile.PiError;
import aries.lang.profile.PiException;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiFile;
import aries.lang.profile.PiMessage;
import aries.lang.profile.PiMethod;
import aries.lang.profile.PiMethodParameter;
import aries.lang.profile.PiMethodReturn;
import aries.lang.profile.PiSocket;
import aries.lang.profile.PiSql;
import aries.lang.profile.PiSqlFetch;
import aries.lang.profile.PiThread;
import aries.runtime.marshalldata.CICSMetrics;
import aries.runtime.marshalldata.DBConnectionCountMarshallData;
import aries.runtime.marshalldata.JenniferFrontMeasureMarshallData;
import aries.runtime.tracer.IncomingRemoteCallInfoStatus;
import aries.runtime.tracer.service.TransactionMarshalData;
import aries.util.ByteArrayListMarshaller;
import aries.util.ByteMarshaller;
import aries.util.CommonRawDataMarshaller;
import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;
import aries.util.Int32Marshaller;
import aries.util.Marshaller;
import aries.util.NullableMarshaller;
import aries.util.ShrankInt16Marshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;
import aries.util.StringMarshaller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RawDataFromAgentObjectOfRuntimeModule {
	/**
	 * Private so the class is never instantiated; every member is static and reached through the
	 * class name.
	 */
	private RawDataFromAgentObjectOfRuntimeModule(){}

	/**
	 * Encodes an address as a two-element list: the IP address string, then the port. Within this
	 * class only OUTGOING uses it, but it is public so other code can reuse it.
	 */
	public static final Marshaller<IpPort> HOST_PORT = x -> RawDataMarshaller.marshallVarLengthList(RawDataMarshaller.marshallString(x.ipAddress), RawDataMarshaller.marshallShrankInt32(x.port));
	/**
	 * Encodes outgoing remote-call info as six positional entries. Only the host/port is wrapped
	 * by NullableMarshaller; the numeric fields are always written, so the list always has six
	 * entries. ACTIVE_SERVICE, EXTERNAL_CALL_PROFILE_DETAIL and SQL_PROFILE_DETAIL all embed it,
	 * so a change here alters all three payloads.
	 */
	private static final Marshaller<OutgoingRemoteCallInfoStatus> OUTGOING = x -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallByte(x.remoteCallType),
			NullableMarshaller.marshall(HOST_PORT, x.remoteIpPortOrNull),
			ShrankInt64Marshaller.marshall(x.remoteCallKeyOrZero),
			ShrankInt16Marshaller.marshall(x.receiverSidOrZero),
			ShrankInt32Marshaller.marshall(x.receiverInstanceOidOrZero),
			ShrankInt32Marshaller.marshall(x.fullMethodDescriptionHashKeyOrZero)
	);
	/**
	 * Uses the plain Int64, Int16 and Int32 marshallers rather than the shrank variants used
	 * almost everywhere else, so a reader must expect those forms for these three entries.
	 */
	public static final Marshaller<IncomingRemoteCallInfoStatus> INCOMING = x -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallInt64(x.remoteCallKey),
			RawDataMarshaller.marshallInt16(x.callerDomainId),
			RawDataMarshaller.marshallInt32(x.callerOid));

	/**
	 * Adapts RawDataMarshaller.marshallBytes to the Marshaller interface, so raw byte arrays such
	 * as IP addresses and GUIDs can be handed to NullableMarshaller.
	 */
	private static final Marshaller<byte[]> BYTE_ARRAY_MARSHALLER = RawDataMarshaller::marshallBytes;
	/**
	 * One active service becomes a 25-element list in exactly this order. Only ipAddr, the
	 * incoming and outgoing call info and serviceName are wrapped by NullableMarshaller; the other
	 * three strings go straight to marshallString. Moving or inserting an entry shifts the index
	 * of every entry after it.
	 */
	public static final Marshaller<ActiveServiceMarshallData> ACTIVE_SERVICE = x -> RawDataMarshaller.marshallVarLengthList(
		RawDataMarshaller.marshallInt32(x.serviceHash),
		RawDataMarshaller.marshallShrankInt64(x.elapsedTime),
		RawDataMarshaller.marshallInt64(x.txid),
		RawDataMarshaller.marshallShrankInt64(x.wmonid),
		RawDataMarshaller.marshallShrankInt32(x.threadHash),
		NullableMarshaller.marshall(BYTE_ARRAY_MARSHALLER, x.ipAddr),
		NullableMarshaller.marshall(INCOMING, x.incomingRemoteCallInfo),
		RawDataMarshaller.marshallShrankInt64(x.cpuTime),
		RawDataMarshaller.marshallString(x.runningDataSourceName),
		RawDataMarshaller.marshallString(x.runningConnectionName),
		RawDataMarshaller.marshallByte(x.runningMode),
		RawDataMarshaller.marshallShrankInt32(x.runningHash),
		RawDataMarshaller.marshallShrankInt32(x.runningTime),
		ShrankInt32Marshaller.marshall(x.runningSherpaOracleSequence),
		RawDataMarshaller.marshallString(x.runningSherpaOracleInstanceName),
		NullableMarshaller.marshall(OUTGOING, x.outgoingRemoteCallInfo),
		RawDataMarshaller.marshallShrankInt32(x.sqlCount),
		RawDataMarshaller.marshallShrankInt32(x.fetchCount),
		RawDataMarshaller.marshallShrankInt32(x.statusCode), 
		RawDataMarshaller.marshallShrankInt64(x.startTime),
		RawDataMarshaller.marshallShrankInt32(x.batchCount), 
		RawDataMarshaller.marshallShrankInt64(x.batchTime), 
		NullableMarshaller.marshall(StringMarshaller.INSTANCE, x.serviceName), 
		RawDataMarshaller.marshallShrankInt64(x.asyncCallerIdOrN1), 
		RawDataMarshaller.marshallShrankInt32(x.runningProfileNumberOrN1));
	/**
	 * Package-private entry point that encodes the services array as one list whose elements are
	 * ACTIVE_SERVICE encodings.
	 */
	static ImmutableByteArray marshallActiveServiceList(final ActiveServiceMarshallData[] services) {
		return VarLengthListMarshaller.marshall(ACTIVE_SERVICE, services);
	}
	
	/**
	 * Encodes a finished transaction as 26 positional entries, numbered in the inline comments.
	 * The entries carry no names, so a reader takes them by index; a new field belongs after entry
	 * 25, because inserting one earlier shifts every later index. IP address, GUID and incoming
	 * call info are the only nullable entries. Entries 20 to 25 call the standalone
	 * Shrank*Marshaller classes rather than RawDataMarshaller.
	 */
	public static ImmutableByteArray marshallTransaction(TransactionMarshalData x) {
		return RawDataMarshaller.marshallVarLengthList(
				/*  0 */ RawDataMarshaller.marshallByte(x.getXType()),
				/*  1 */ RawDataMarshaller.marshallShrankInt64(x.getEndTime()),
				/*  2 */ RawDataMarshaller.marshallShrankInt64(x.getElapsedTime()),
				/*  3 */ RawDataMarshaller.marshallShrankInt64(x.getCpuTime()),
				/*  4 */ RawDataMarshaller.marshallShrankInt32(x.getSqlCount()),
				/*  5 */ RawDataMarshaller.marshallShrankInt64(x.getSqlTime()),
				/*  6 */ RawDataMarshaller.marshallShrankInt32(x.getExternalCallCount()),
				/*  7 */ RawDataMarshaller.marshallShrankInt64(x.getExternalCallTime()),
				/*  8 */ RawDataMarshaller.marshallShrankInt32(x.getFetchCount()),
				/*  9 */ RawDataMarshaller.marshallShrankInt64(x.getFetchTime()),
				/* 10 */ RawDataMarshaller.marshallInt64(x.getTxid()),
				/* 11 */ NullableMarshaller.marshall(BYTE_ARRAY_MARSHALLER, x.getIpaddr()),
				/* 12 */ RawDataMarshaller.marshallShrankInt64(x.getWmonid()),
				/* 13 */ RawDataMarshaller.marshallShrankInt32(x.getUserHash()),
				/* 14 */ NullableMarshaller.marshall(BYTE_ARRAY_MARSHALLER, x.getGuid()),
				/* 15 */ RawDataMarshaller.marshallShrankInt32(x.getBrowserHash()),
				/* 16 */ RawDataMarshaller.marshallInt16(x.getErrorTypeOrZero()),
				/* 17 */ NullableMarshaller.marshall(INCOMING, x.getIncomingRemoteCallInfo()),
				/* 18 */ RawDataMarshaller.marshallInt32(x.getServiceHash()),
				/* 19 */ RawDataMarshaller.marshallShrankBoolean(x.isAjaxCall()),
				/* 20 */ ShrankInt64Marshaller.marshall(x.getAjaxCallersTxid()),
				/* 21 */ ShrankInt16Marshaller.marshall(x.getAjaxIndex()),
				/* 22 */ ShrankInt64Marshaller.marshall(x.getAsyncCallerIdOrN1()),
				/* 23 */ ShrankInt32Marshaller.marshall(x.getBatchCount()),
				/* 24 */ ShrankInt64Marshaller.marshall(x.getBatchTime()),
				/* 25 */ ShrankInt32Marshaller.marshall(x.getHttpStatusCodeOrZero()));
	}

	/**
	 * Builds one profile message from four parts. First come the transaction id and the
	 * application key, using the plain 64- and 32-bit marshallers. Then come the items list from
	 * marshallProfileItems and a second list built from the same profiles array by
	 * ProfileStartTimeMarshaller. The outer frame comes from ByteArrayListMarshaller, not
	 * marshallVarLengthList.
	 */
	public static ImmutableByteArray marshallProfileList(long transactionId, final int applicationNameKey, final PiData[] profiles) {
		return ByteArrayListMarshaller.marshall(
			RawDataMarshaller.marshallInt64(transactionId),
			RawDataMarshaller.marshallInt32(applicationNameKey),
			marshallProfileItems(profiles),
			VarLengthListMarshaller.marshall(ProfileStartTimeMarshaller.INSTANCE, profiles));
	}
	/**
	 * Encodes each profile with PROFILE_ITEM. A single entry whose type byte has no case in the
	 * dispatch makes the whole call throw.
	 */
	public static ImmutableByteArray marshallProfileItems(final PiData[] profiles) {
		return VarLengthListMarshaller.marshall(PROFILE_ITEM, profiles);
	}
	/**
	 * Each profile entry becomes a three-element list: the type byte, a nested [idx, pidx] pair,
	 * and the type-specific detail. For example, a PiData with profileType 48, idx 5 and pidx 2
	 * yields [48, [5, 2], detail], where the detail comes from SQL_PROFILE_DETAIL after a cast to
	 * PiSql.
	 */
	protected static final Marshaller<PiData> PROFILE_ITEM = new Marshaller<PiData>() {
		@Override
		public ImmutableByteArray marshall(final PiData p) {
			return RawDataMarshaller.marshallVarLengthList(
					ByteMarshaller.marshall(p.profileType),
					marshallProfileIndexes(p.idx, p.pidx),
					marshallProfileDetail(p, p.profileType));
		}
		// Picks the detail encoder by the type byte and casts the entry to the matching subclass.
		// The cast throws ClassCastException if the byte and the object's class disagree, and a
		// byte with no case throws RuntimeException naming the type. Types 1, 2, 3 and -96 go to
		// static helper methods; every other case goes to a Marshaller constant.
		private ImmutableByteArray marshallProfileDetail(final PiData p, final byte type) {
			switch (type) {
			case 16:			return METHOD_PROFILE_DETAIL.marshall((PiMethod) p);
			case -48:			return PARAM_PROFILE_DETAIL.marshall((PiMethodParameter) p);
			case -32:			return RETURN_PROFILE_DETAIL.marshall((PiMethodReturn) p);
			case 48:			return SQL_PROFILE_DETAIL.marshall((PiSql) p);
			case 64:			return FETCH_PROFILE_DETAIL.marshall((PiSqlFetch) p);
			case -112:			return SOCKET_PROFILE_DETAIL.marshall((PiSocket) p);
			case -128:			return FILE_PROFILE_DETAIL.marshall((PiFile) p);
			case 1:				return marshallErrorProfileDetail((PiError) p);
			case -80:			return THREAD_PROFILE_DETAIL.marshall((PiThread) p);
			case 32:			return EXTERNAL_CALL_PROFILE_DETAIL.marshall((PiExternalCall) p);
			case 80:			return MESSAGE_PROFILE_DETAIL.marshall((PiMessage) p);
			case 96:			return DB_MESSAGE_PROFILE_DETAIL.marshall((PiDbMessage) p);
			case 3:				return marshallBatch((PiBatch) p);
			case 2:				return marshallAsyncCall((PiAsyncCall) p);
			case -96:			return marshallExceptionProfileDetail((PiException) p);
			default:
				throw new RuntimeException("unexpected profile type=" + type);
			}
		}
	};
	/**
	 * Async-call profile: start time, start CPU, elapsed time, the nested list from
	 * marshallAsyncCallDetail, then elapsed CPU. Here the nested detail is the fourth entry, not
	 * the last one as in marshallBatch.
	 */
	static ImmutableByteArray marshallAsyncCall(PiAsyncCall profile) {
		return RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(profile.startTime),
			RawDataMarshaller.marshallShrankInt64(profile.startCpuTime),
			RawDataMarshaller.marshallShrankInt64(profile.elapsedTime),
			marshallAsyncCallDetail(profile.message, profile.calleeId), 
			RawDataMarshaller.marshallShrankInt64(profile.elapsedCpuTime));
	}

	/**
	 * Nested two-element list of the message string and the callee id.
	 */
	static ImmutableByteArray marshallAsyncCallDetail(String message, Long calleeId) {
		return RawDataMarshaller.marshallVarLengthList(RawDataMarshaller.marshallString(message), RawDataMarshaller.marshallShrankInt64(calleeId));
	}

	/**
	 * Batch profile: four timing values followed by a nested one-element list holding the message.
	 */
	static ImmutableByteArray marshallBatch(PiBatch profile) {
		return RawDataMarshaller.marshallVarLengthList(
						RawDataMarshaller.marshallShrankInt64(profile.startTime), 
						RawDataMarshaller.marshallShrankInt64(profile.startCpuTime),
						RawDataMarshaller.marshallShrankInt64(profile.elapsedTime), 
						RawDataMarshaller.marshallShrankInt64(profile.cpuElapsedTime), 
						marshallBatchDetail(profile.message));
	}
	
	/**
	 * Wraps the message in its own one-element list, so the detail entry is a list rather than a
	 * bare string.
	 */
	static ImmutableByteArray marshallBatchDetail(String message) {
		return RawDataMarshaller.marshallVarLengthList(RawDataMarshaller.marshallString(message));
	}
	
	/**
	 * Error profile: start time and CPU, then the error type and message-text key, encoded by
	 * CommonRawDataMarshaller through marshallErrorDetail.
	 */
	static ImmutableByteArray marshallErrorProfileDetail(PiError profile) {
		return RawDataMarshaller.marshallVarLengthList(
						RawDataMarshaller.marshallShrankInt64(profile.stime),
						RawDataMarshaller.marshallShrankInt64(profile.scpu), 
						marshallErrorDetail(profile.errorType, profile.messageTextKeyOrZero));
	}
	
	/**
	 * Exception profile: start time, CPU, exception name, optional message, then the stack as a
	 * nested list of hash values.
	 */
	static ImmutableByteArray marshallExceptionProfileDetail(PiException profile) {
		// A null stacks array is treated as empty, giving a zero-length nested list instead of a
		// NullPointerException on length.
		final int[] stacks = profile.stacks == null ? new int[0] : profile.stacks;
		final ImmutableByteArray[] stackHashes = new ImmutableByteArray[stacks.length];
		// Each hash is encoded separately so the array can be passed as the varargs of
		// marshallVarLengthList; for example, stacks {7, 9} give a two-element nested list.
		for (int i = 0; i < stacks.length; i++)
			stackHashes[i] = ShrankInt32Marshaller.marshall(stacks[i]);
		return RawDataMarshaller.marshallVarLengthList(
						RawDataMarshaller.marshallShrankInt64(profile.stime),
						RawDataMarshaller.marshallShrankInt64(profile.scpu),
						RawDataMarshaller.marshallString(profile.name),
						NullableMarshaller.marshall(StringMarshaller.INSTANCE, profile.message),
						RawDataMarshaller.marshallVarLengthList(stackHashes));
	}
	
	/**
	 * Position pair of a profile entry: idx first, then pidx, each through ShrankInt32Marshaller.
	 */
	private static ImmutableByteArray marshallProfileIndexes(final int idx, final int pidx) {
		return RawDataMarshaller.marshallVarLengthList(ShrankInt32Marshaller.marshall(idx), ShrankInt32Marshaller.marshall(pidx));
	}
	
	/**
	 * Method profile, seven entries: stime, scpu, time, cpu, the method key, the error-text key,
	 * and auto as a shrank boolean.
	 */
	public static final Marshaller<PiMethod> METHOD_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime), 
			RawDataMarshaller.marshallShrankInt64(p.scpu), 
			RawDataMarshaller.marshallShrankInt64(p.time), 
			RawDataMarshaller.marshallShrankInt64(p.cpu), 
			RawDataMarshaller.marshallShrankInt32(p.key),
			RawDataMarshaller.marshallShrankInt32(p.errTextKey), 
			RawDataMarshaller.marshallShrankBoolean(p.auto));
	/**
	 * External-call profile: the four timings, optional outgoing call info, the xtype byte, two
	 * hashes through the plain Int32Marshaller, the error-text key and an optional GUID string.
	 */
	public static final Marshaller<PiExternalCall> EXTERNAL_CALL_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime), 
			RawDataMarshaller.marshallShrankInt64(p.scpu), 
			RawDataMarshaller.marshallShrankInt64(p.time), 
			RawDataMarshaller.marshallShrankInt64(p.cpu), 
			NullableMarshaller.marshall(OUTGOING, p.outgoingRemoteCallInfo),
			ByteMarshaller.marshall(p.xtype), 
			Int32Marshaller.marshall(p.namingHash),
			Int32Marshaller.marshall(p.methodDescriptionHash),
			ShrankInt32Marshaller.marshall(p.errTextKey),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, p.guidOrNull));
	
	/**
	 * Bytes of the text null in UTF-8, wrapped directly rather than produced by marshallString.
	 * BOUND writes them in place of a bound parameter's value when that value is null.
	 */
	private static final ImmutableByteArray NULL = ImmutableByteArrayFromBytes.wrap("null".getBytes(StandardCharsets.UTF_8));
	/**
	 * Inline SQL parameter: its value string, then charIndexOrN1 through the shrank 32-bit
	 * marshaller.
	 */
	public static final Marshaller<InlineParameter> INLINE = x -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallString(x.value),
			RawDataMarshaller.marshallShrankInt32(x.charIndexOrN1)
	);
	/**
	 * Bound SQL parameter as five entries framed by ByteArrayListMarshaller rather than
	 * marshallVarLengthList: key, value, type byte, and start and end character index. A null
	 * value is replaced by the NULL constant, so the value entry is always present.
	 */
	public static final Marshaller<BoundParameter> BOUND = x -> ByteArrayListMarshaller.marshall(
			RawDataMarshaller.marshallString(x.getKey()),
			x.value == null? NULL : RawDataMarshaller.marshallString(x.value),
			RawDataMarshaller.marshallByte(x.type),
			RawDataMarshaller.marshallShrankInt32(x.startCharIndexOrN1),
			RawDataMarshaller.marshallShrankInt32(x.endCharIndexOrN1)
	);
	/**
	 * SQL profile, 19 entries. The inline and bound lists hold one INLINE or BOUND encoding per
	 * parameter. Entries 12, 13 and 15 are always written as null strings. They still take up
	 * positions, so dbSessionId stays at index 14 and the fields after it keep their indexes.
	 */
	public static final Marshaller<PiSql> SQL_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime), 
			RawDataMarshaller.marshallShrankInt64(p.scpu), 
			RawDataMarshaller.marshallShrankInt64(p.time), 
			RawDataMarshaller.marshallShrankInt64(p.cpu), 
			NullableMarshaller.marshall(OUTGOING, p.outgoingRemoteCallInfo),
			ByteMarshaller.marshall(p.executeMethod), 
			Int32Marshaller.marshall(p.key),
			ShrankInt32Marshaller.marshall(p.sqlSequence), 
			StringMarshaller.INSTANCE.marshall(p.dbInstanceName),
			VarLengthListMarshaller.marshall(INLINE, p.inlineParameters),
			VarLengthListMarshaller.marshall(BOUND, p.boundParameters),
			ShrankInt32Marshaller.marshall(p.errTextKey), 
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, null),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, null),
			ShrankInt64Marshaller.marshall(p.dbSessionId),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, null),
			ShrankInt32Marshaller.marshall(p.dataSourceOrConnectionNameHashOrN1),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, p.guidOrNull),
			ShrankInt32Marshaller.marshall(p.dbConnectionHashOrN1));
	/**
	 * Fetch profile, four entries: stime, scpu, time and the count.
	 */
	public static final Marshaller<PiSqlFetch> FETCH_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime), 
			RawDataMarshaller.marshallShrankInt64(p.scpu), 
			RawDataMarshaller.marshallShrankInt64(p.time), 
			RawDataMarshaller.marshallShrankInt32(p.count));
	/**
	 * Message profile: three timings and an optional message. Unlike DB_MESSAGE_PROFILE_DETAIL, it
	 * has no cpu entry.
	 */
	public static final Marshaller<PiMessage> MESSAGE_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			RawDataMarshaller.marshallShrankInt64(p.time),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, p.message));
	/**
	 * DB message profile: four timings, the xtype byte, an optional message, then the transaction
	 * id and DB session id, both shrank-encoded.
	 */
	public static final Marshaller<PiDbMessage> DB_MESSAGE_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			RawDataMarshaller.marshallShrankInt64(p.time),
			RawDataMarshaller.marshallShrankInt64(p.cpu),
			RawDataMarshaller.marshallByte(p.xtype),
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, p.message),
			RawDataMarshaller.marshallShrankInt64(p.txid),
			RawDataMarshaller.marshallShrankInt64(p.dbSessionId));
	/**
	 * File profile: stime, scpu, the xtype byte and the name. The name goes to StringMarshaller
	 * with no null wrapper, unlike the optional messages.
	 */
	public static final Marshaller<PiFile> FILE_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			ByteMarshaller.marshall(p.xtype), 
			StringMarshaller.INSTANCE.marshall(p.name));
	/**
	 * Socket profile, with the same four-entry layout as the file profile but built from PiSocket.
	 */
	public static final Marshaller<PiSocket> SOCKET_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			ByteMarshaller.marshall(p.xtype),
			StringMarshaller.INSTANCE.marshall(p.name));
	/**
	 * Thread profile: stime, scpu, thread id, the name as a plain string, and an optional message.
	 */
	public static final Marshaller<PiThread> THREAD_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			ShrankInt64Marshaller.marshall(p.tid),
			StringMarshaller.INSTANCE.marshall(p.name), 
			NullableMarshaller.marshall(StringMarshaller.INSTANCE, p.message));
	/**
	 * Method-parameter profile: stime, scpu, the key through the plain Int32Marshaller, and the
	 * parameter text.
	 */
	public static final Marshaller<PiMethodParameter> PARAM_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime), 
			RawDataMarshaller.marshallShrankInt64(p.scpu), 
			Int32Marshaller.marshall(p.key), 
			StringMarshaller.INSTANCE.marshall(p.param));
	/**
	 * Method-return profile, laid out like the parameter profile but with the returned-value text
	 * in the last entry.
	 */
	public static final Marshaller<PiMethodReturn> RETURN_PROFILE_DETAIL = p -> RawDataMarshaller.marshallVarLengthList(
			RawDataMarshaller.marshallShrankInt64(p.stime),
			RawDataMarshaller.marshallShrankInt64(p.scpu),
			Int32Marshaller.marshall(p.key),
			StringMarshaller.INSTANCE.marshall(p.ret));

	/**
	 * Stack-trace sample, six entries: the transaction id through the plain Int64 marshaller, the
	 * application key, a nested list of frame hashes each encoded by ShrankInt32Marshaller, the
	 * thread-name hash, the collection-unit byte and the collect time. The entries are gathered in
	 * an ArrayList and converted to an array for the varargs call, so the order of the add calls
	 * is the output order.
	 */
	public static final Marshaller<StackTraceMarshallData> STACK_TRACE_V2 = v ->{
		List<ImmutableByteArray> items = new ArrayList<>();
		items.add(RawDataMarshaller.marshallInt64(v.transactionId));
		items.add(RawDataMarshaller.marshallShrankInt32(v.applicationNameKeyOrZero));
		items.add(VarLengthListMarshaller.marshall(ShrankInt32Marshaller.INSTANCE, v.stackTraceHashs));
		items.add(RawDataMarshaller.marshallShrankInt32(v.threadNameHashOrZero));
		items.add(RawDataMarshaller.marshallByte(v.collectionUnitOrZero));
		items.add(RawDataMarshaller.marshallShrankInt64(v.collectTime));
		return RawDataMarshaller.marshallVarLengthList(items.toArray(new ImmutableByteArray[0]));};
	/**
	 * Connection count for one name: the name string, then total and active as shrank 32-bit
	 * values.
	 */
	public static final Marshaller<DBConnectionCountMarshallData> DB_CONNECTION_COUNT = x -> 
			RawDataMarshaller.marshallVarLengthList(
					RawDataMarshaller.marshallString(x.jndiOrDBName), 
					RawDataMarshaller.marshallShrankInt32(x.total), 
					RawDataMarshaller.marshallShrankInt32(x.active));
	
	/**
	 * Encodes a task metric record as 30 positional entries, numbered inline. It holds
	 * identification strings, counts, CPU and wait durations and two abend strings. It ends with a
	 * transaction id through the plain Int64 marshaller and an application name string.
	 */
	public static ImmutableByteArray marshallCICSMetrics(CICSMetrics v) {
		return RawDataMarshaller.marshallVarLengthList(
				/* 0 */ RawDataMarshaller.marshallString(v.transactionName),
				/* 1 */ RawDataMarshaller.marshallString(v.taskId),
				/* 2 */ RawDataMarshaller.marshallShrankInt64(v.startTime),
				/* 3 */ RawDataMarshaller.marshallShrankInt64(v.stopTime),
				/* 4 */ RawDataMarshaller.marshallString(v.userId),
				/* 5 */ RawDataMarshaller.marshallShrankInt32(v.cicsExecutionCount),
				/* 6 */ RawDataMarshaller.marshallShrankInt32(v.db2RequestCount),
				/* 7 */ RawDataMarshaller.marshallShrankInt32(v.cicsLinkCount),
				/* 8 */ RawDataMarshaller.marshallShrankInt32(v.fileAccessCount),
				/* 9 */ RawDataMarshaller.marshallShrankInt32(v.cicsSyncPointCount),
				/* 10 */ RawDataMarshaller.marshallShrankInt64(v.totalCpuTime),
				/* 11 */ RawDataMarshaller.marshallShrankInt64(v.generalCpuTime),
				/* 12 */ RawDataMarshaller.marshallShrankInt64(v.javaCpuTime),
				/* 13 */ RawDataMarshaller.marshallShrankInt64(v.suspendTime),
				/* 14 */ RawDataMarshaller.marshallShrankInt64(v.dispatchWaitTime),
				/* 15 */ RawDataMarshaller.marshallShrankInt32(v.tcbSwitchCount),
				/* 16 */ RawDataMarshaller.marshallShrankInt64(v.firstWaitTime),
				/* 17 */ RawDataMarshaller.marshallShrankInt64(v.resourceSuspendTime),
				/* 18 */ RawDataMarshaller.marshallShrankInt64(v.startWaitTime),
				/* 19 */ RawDataMarshaller.marshallShrankInt64(v.mroWaitTime),
				/* 20 */ RawDataMarshaller.marshallShrankInt32(v.javaClassCount),
				/* 21 */ RawDataMarshaller.marshallShrankInt64(v.jvmElapsedTime),
				/* 22 */ RawDataMarshaller.marshallShrankInt64(v.jvmSuspendTime),
				/* 23 */ RawDataMarshaller.marshallShrankInt64(v.maxTcbDelayTime),
				/* 24 */ RawDataMarshaller.marshallShrankInt64(v.jvmThreadWaitTime),
				/* 25 */ RawDataMarshaller.marshallShrankInt64(v.pThreadWaitTime),
				/* 26 */ RawDataMarshaller.marshallString(v.originalCicsAbend),
				/* 27 */ RawDataMarshaller.marshallString(v.currentCicsAbend),
				/* 28 */ RawDataMarshaller.marshallInt64(v.jenniferTransactionId),
				/* 29 */ RawDataMarshaller.marshallString(v.jenniferApplicationName));
	}
	
	/**
	 * Encodes all connection counts as one list whose elements are DB_CONNECTION_COUNT encodings.
	 */
	public static ImmutableByteArray marshallDBConnectionCounts(DBConnectionCountMarshallData[] connectionCounts) {
		return VarLengthListMarshaller.marshall(DB_CONNECTION_COUNT, connectionCounts);
	}
	/**
	 * Delegates to CommonRawDataMarshaller so that error details use its encoding; within this
	 * class marshallErrorProfileDetail is the only caller.
	 */
	private static ImmutableByteArray marshallErrorDetail(short type, int messageTextKeyOrZero) {
		return CommonRawDataMarshaller.marshallErrorDetail(type, messageTextKeyOrZero);
	}

	/**
	 * Pairs an identifier with a JSON text, both written as plain strings; the JSON is not parsed
	 * or checked here.
	 */
	public static ImmutableByteArray marshallJsonString(String identifier, String jsonString) {
		return RawDataMarshaller.marshallVarLengthList(RawDataMarshaller.marshallString(identifier), RawDataMarshaller.marshallString(jsonString));
	}

    /**
     * Front-end page measurement: the transaction id through the plain Int64 marshaller, five
     * shrank 32-bit timings, then the app id and page-load id as optional strings.
     */
    public static ImmutableByteArray marshallJenniferFrontMeasure(JenniferFrontMeasureMarshallData r) {
        return RawDataMarshaller.marshallVarLengthList(
				RawDataMarshaller.marshallInt64(r.transactionId),
                RawDataMarshaller.marshallShrankInt32(r.domTime),
                RawDataMarshaller.marshallShrankInt32(r.renderTime),
                RawDataMarshaller.marshallShrankInt32(r.requestTime),
                RawDataMarshaller.marshallShrankInt32(r.responseTime),
                RawDataMarshaller.marshallShrankInt32(r.dnsTime),
                NullableMarshaller.marshall(StringMarshaller.INSTANCE, r.appIdOrNull),
                NullableMarshaller.marshall(StringMarshaller.INSTANCE, r.pageLoadIdOrNull));
    }

    /**
     * Wraps the count in a one-element list, so even a single value goes out in the same list
     * frame as the other payloads.
     */
    public static ImmutableByteArray marshallStartingTransactionCount(int count) {
		return RawDataMarshaller.marshallVarLengthList(RawDataMarshaller.marshallShrankInt32(count));
	}
}
