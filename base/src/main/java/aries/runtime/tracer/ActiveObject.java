/*
 * Holds the tracing state of one transaction on one thread and collects its profile records. Leaf
 * records come in through addProfile. Nested ones come in through pushProfile and later
 * popProfile. Each record takes its idx and pidx from currentProfileIndex and parentProfileIndex,
 * so a push makes that record the parent of later ones and the matching pop restores the earlier
 * parent. Leaf records and non-root popped records gather in a fixed-size buffer that goes to
 * ProfileSender whole when full, while root records and reactor-mode pops are enqueued alone.
 * remain() returns whatever is still buffered, and methodProfileSize caps how many records are
 * accepted.
 */
package aries.runtime.tracer;

import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.config.PLCObject;
import aries.base.jmx.SysJmx;
import aries.base.log.Logger;
import aries.core.ActiveServiceStatusCodeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiData;
import aries.lang.profile.PiDbMessage;
import aries.lang.profile.PiExternalCall;
import aries.lang.profile.PiMethod;
import aries.runtime.recorder.method.autoprofiler.MethodStackElement;
import aries.util.IdGen;
import aries.util.Mark;

import java.net.Socket;
import java.util.List;

public final class ActiveObject {
	public List<MethodStackElement> stackTrace;
	public Thread thread = null;
	public boolean threadSuspended = false;
	public int threadHash = 0;
	public PLCObject plcObject = null; 
	public long txid = 0;
	public long asyncCallerIdOrN1 = -1;
	public String guid = null;
	public String login = null;
	public long wmonid = 0;
	public long startTime = 0;
	public long startCpu = 0;
	public int serviceHash = 0;
	public String serviceName = null;
	public boolean serviceNameChanged = false;
	public boolean serviceNameUseFirstExecute = false;
	public boolean serviceAppendNameUseFirstExecute = false;
	public String httpQuery = null;
	public int runningProfileNumberOrN1 = -1;
	public int activeServiceStatusCode = ActiveServiceStatusCodeDef.NONE;
	public short errorTypeOrZero = 0;
	public byte[] ipaddr = null;
	public ActiveJdbcObject jdbc = new ActiveJdbcObject();
	public PiExternalCall externalCall = null;
	public boolean externalCallNameChanged = false;
	public byte externalCallType = 0;
	public String externalCallName = null;
	public boolean externalCallStarted = false;
	public int externalCallCount = 0;
	public int externalCallTime = 0;
	public ActiveBatchObject batch = new ActiveBatchObject();

	/**
	 * Read once per instance from configuration and used to size profileEntry; profileEntry is
	 * declared further down, so it is initialized after this field because instance initializers
	 * run in textual order.
	 */
	private final int profileBufferSize = ConfigCache.getInt("profile_buffer_size");
	/**
	 * Filled by initPositionOfBufferSize; empty until that method is called.
	 */
	public int[] positionOfBufferSize;

	// 4096 단위 블록의 시작 위치 (size를 넘지 않음)
	public void initPositionOfBufferSize(int size) {
		// For size 10000, parse gives 4 entries: 0, 4096, 8192 and min(12288, 10000) = 10000, so
		// the last entry marks the end. Any size from 1 to 4096 gives two entries, 0 and the size
		// itself, and a size of zero or less gives an empty array.
		positionOfBufferSize = new int[parse(size, 4096)];
		for(int i = 0; i < positionOfBufferSize.length; i++) {
			if (size < 0) {
				positionOfBufferSize[i] = 0;
			} else {
				int blockStart = i * 4096;
				positionOfBufferSize[i] = Math.min(blockStart, size);
			}
		}
	}

	/**
	 * Returns the number of interval-sized blocks rounded up, plus one for the end position.
	 * Example with 10000 and 4096: 10000 / 4096 is 2, the remainder 1808 makes it 3, and the
	 * result is 4.
	 */
	private int parse(int maxBufferSize, int positionInterval) {
		if (maxBufferSize <= 0)
			return 0;

		// A positive size within one interval still needs a start entry and an end entry.
		if (maxBufferSize <= positionInterval)
			return 2;

		int result = maxBufferSize / positionInterval;
		if ( (maxBufferSize % positionInterval) > 0) {
			result++;
		}
		return result+1;
	}

	/**
	 * Records not yet handed to ProfileSender; profilePosition is both the next free slot and the
	 * count of valid entries.
	 */
	private PiData[] profileEntry = new PiData[profileBufferSize];
	private int profilePosition = 0;

	/**
	 * idx for the next record; it is sequential unless Config.use_profile_random_index is set, in
	 * which case each value comes from IdGen.nextInt().
	 */
	public int currentProfileIndex = 0;
	/**
	 * pidx for the next record; -1 means there is no enclosing record, and a popped record whose
	 * pidx is -1 is sent as a root.
	 */
	public int parentProfileIndex = -1;
	public String httpMethod = null;
	public String browserInfo = null;

	// JDBC Trace 중복 방지를 위해 사용 플래그
	public boolean ignoreJdbcTrace = false;

	public PiMethod threadProfileItem = null;
	public PiDbMessage dbMessage = null;

	public boolean activeTraceOff = false;
	public int recursiveCallCount = 0;

	public IncomingOutgoing incomingType = IncomingOutgoing.NONE;
	public IncomingOutgoing outgoingType = IncomingOutgoing.NONE;
	public IncomingOutgoing sqlOutgoingType = IncomingOutgoing.NONE;
	public OutgoingRemoteCallInfoStatus outgoingRemoteCallInfoStatusOrNull = null;

	public long incomingKey = 0;
	public long outgoingKey = 0;
	public short incomingSid = 0;
	public int incomingAgentId = 0;
	public short outgoingSid = 0;
	public int outgoingAgentId = 0;
	/**
	 * Count of accepted records, checked against profileMaxSize and allProfileMaxSize;
	 * ensureProfileSize raises it and dropped auto method profiles lower it.
	 */
	private int methodProfileSize = 0;
	public boolean rmiRemoteCall = false;
	public Socket activeSocket = null;

	public int[] leaks = new int[10];

	public boolean autoProfileRunningLongTime = false;
	public boolean threadAutoKillFeature = false;
	public boolean threadAutoKillFeatureThrowException = false;

	public Mark startTimeMarkOrNull = null;

	public int httpStatusCode = 200;

	private final int profileMaxSize;
	private final int allProfileMaxSize;

	/**
	 * Takes the overall cap from the all_profile_max_size setting; a value of zero or less turns
	 * that cap off.
	 */
	public ActiveObject(int profileMaxSize) {
		this(profileMaxSize, ConfigCache.getInt("all_profile_max_size"));
	}

	public ActiveObject(int profileMaxSize, int allProfileMaxSize) {
		this.profileMaxSize = profileMaxSize;
		this.allProfileMaxSize = allProfileMaxSize;
	}

	/**
	 * A null profile or a false send discards the record without buffering it, even though
	 * addProfile has already given it an idx.
	 */
	private void addAndSend(PiData profile, boolean send) {
		if (profile == null || !send) {
			return;
		}

		this.profileEntry[this.profilePosition++] = profile;
		// With a buffer size of 100, the hundredth record brings profilePosition to 100 and
		// triggers the hand-off, after which writing starts again at slot 0 of the new array.
		if (this.profilePosition >= profileBufferSize) {
			// 버퍼를 교체/SEND 하고, 지우지 않도록 함
			final PiData[] profiles = this.profileEntry;
			this.profileEntry = new PiData[profileBufferSize];
			this.profilePosition = 0;
			ProfileSender.enqueueSending(profiles, this);
		}
	}

	public void addProfile(PiData profile) {
		addProfile(profile, true);
	}

	public void addProfile(PiData profile, boolean send) {
		addProfileWithEnsureProfileSize(profile, send);
	}

	private void addProfileWithEnsureProfileSize(PiData profile, boolean send) {
		if (profile == null) {
			return;
		}

		// Once the overall cap is reached, further records are dropped silently and
		// currentProfileIndex does not advance.
		if (checkAllProfileMaxSize()) {
			return;
		}

		ensureProfileSize(profile);
		profile.idx = currentProfileIndex;
		profile.pidx = parentProfileIndex;

		if (Config.use_profile_random_index) {
			currentProfileIndex = IdGen.nextInt();
		} else {
			currentProfileIndex++;
		}
		// The index advances before buffering, so a record added with send false still uses up an
		// idx.
		addAndSend(profile, send);

		debugProfileData(profile);
	}

	/**
	 * Opens a nested record. It takes the current idx and becomes the parent of every record added
	 * until the matching popProfile, and it is not buffered before that pop.
	 */
	public void pushProfile(PiData profile) {
		if (profile == null) {
			return;
		}

		if (checkAllProfileMaxSize()) {
			return;
		}

		ensureProfileSize(profile);
		profile.idx = currentProfileIndex;
		profile.pidx = parentProfileIndex;

		// In reactor mode, a record after the first that would have no parent is attached to index
		// 0, so sendProfile does not treat it as a root. Example: idx 5 with pidx -1 becomes pidx
		// 0, while any other pidx is kept.
		if (Config.enable_reactor && profile.idx > 0) {
			// Use Async Method Profile
			profile.pidx = (profile.pidx == -1) ? 0 : parentProfileIndex;
		}

		if (Config.use_profile_random_index) {
			this.parentProfileIndex = this.currentProfileIndex;
			this.currentProfileIndex = IdGen.nextInt();
		} else {
			this.parentProfileIndex = this.currentProfileIndex;
			this.currentProfileIndex++;
		}
		// Marks this record as the one running; popProfile resets it to -1.
		runningProfileNumberOrN1 = profile.idx;
	}

	private void debugProfileData(PiData profile) {
		if (profile == null) {
			return;
		}

		if(!Config._debug_profile) {
			return;
		}

		Logger.info("D015", txid + ", idx=" + profile.idx + ", " + Thread.currentThread() + ", " + profile);
	}

	public void popProfile(PiData profile) {
		popProfile(profile, true);
	}

	public void popProfile(PiData profile, boolean send) {
		if (Config._dev_log) {
			debugProfileData(profile);
		}
		sendProfile(profile, send);
		runningProfileNumberOrN1 = -1;
	}

	private void sendProfile(PiData profile, boolean send) {
		if (profile == null) {
			return;
		}

		// The parent is restored before any early return, so nesting stays correct even when the
		// record is sent alone or dropped as a short auto profile.
		parentProfileIndex = profile.pidx;

		// Root records bypass the buffer and are enqueued alone.
		if (profile.pidx == -1) {
			sendRootProfile(profile);
			return;
		}

		if (checkAutoMethodProfileAndAdjustIndex(profile)) {
			return;
		}

		debugProfileData(profile);

		// async method profile
		if (Config.enable_reactor) {
			sendRootProfile(profile);
			return;
		}
		addAndSend(profile, send);
	}

	private void sendRootProfile(PiData profile) {
		ProfileSender.enqueueSending(new PiData[]{profile}, this);
	}

	// auto profile, method 수행 시간이 설정값 이하이면 보내지 않고 버림
	private boolean checkAutoMethodProfileAndAdjustIndex(PiData profile) {
		if (!Config.enable_auto_profile) {
			return false;
		}

		if (!(profile instanceof PiMethod)) {
			return false;
		}

		// A dropped record also gives its slot back to methodProfileSize, which never goes below
		// zero, and the true result keeps sendProfile from buffering or sending it.
		if (((PiMethod) profile).auto && ((PiMethod) profile).time <= Config.auto_profile_method_ignore_elapsed_time) {
			if (methodProfileSize > 0) {
				methodProfileSize--;
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns a copy of only the filled part of the buffer, so an empty buffer gives an empty
	 * array; profileEntry and profilePosition stay as they are.
	 */
	public PiData[] remain() {
		PiData[] buff = new PiData[profilePosition];
		if (profilePosition > 0) {
			System.arraycopy(profileEntry, 0, buff, 0, profilePosition);
		}


		if (Config._dev_log) {
			Logger.info("PROFILE.remain","----------------- start -------------------" + serviceName);
			for (PiData	p : buff) {
				Logger.info("REMAIN", txid + ", idx=" + p.idx + ", " + Thread.currentThread() + ", " + p);
			}
			Logger.info("PROFILE.remain","-----------------  end  -------------------" + serviceName);
		}

		return buff;
	}

	/**
	 * While the overall cap is on and not yet reached, a record of any type counts. Otherwise only
	 * PiMethod records count, and only up to profileMaxSize. Example: with allProfileMaxSize 0 and
	 * profileMaxSize 2, a PiError is never counted and a third PiMethod leaves the count at 2.
	 */
	private void ensureProfileSize(PiData profile) {
		if (allProfileMaxSize > 0 && methodProfileSize < allProfileMaxSize) {
			methodProfileSize++;
			return;
		}

		if (profile instanceof PiMethod && methodProfileSize < profileMaxSize) {
			methodProfileSize++;
		}
	}

	/**
	 * True once methodProfileSize reaches profileMaxSize; nothing in this class holds back records
	 * on this check.
	 */
	public boolean checkProfileMaxSize() {
		return methodProfileSize >= profileMaxSize;
	}

	public boolean checkAllProfileMaxSize() {
		// A cap of zero or less means records are never refused on this check.
		if (allProfileMaxSize > 0) {
			return methodProfileSize >= allProfileMaxSize;
		}
		return false;
	}

	public long getCpuTime() {
		if (!ConfigCache.getBoolean("profile_transaction_cpu")) {
			return 0;
		}

		// With no start sample the result is 0, and a negative difference is clamped to 0.
		if (startCpu <= 0) {
			return 0;
		}
		long cpuTime = SysJmx.getThreadCpuTime(thread) - startCpu;
		return cpuTime < 0 ? 0 : cpuTime;
	}
}
