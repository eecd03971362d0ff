/*
 * Rewrites class bytes at load time. The public transform screens out classes to leave alone,
 * parses the bytes with ASM and hands them to a private overload. The overload runs every pointcut
 * from one PointCutResolver over the parsed class. If any pointcut hooked it, or it is a servlet
 * interface, servlet request or response classes get an extra visitor pass and the rewritten bytes
 * are returned. Otherwise the input buffer or null comes back. The class loader sits in
 * Hooking.CONTEXT for the length of one call.
 */
package aries.control;

import aries.base.Hooking;
import aries.base.IRealTransformer;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.util.ClassFileDumper;
import aries.control.bci.PointCutTargetJudgement;
import aries.control.bci.util.PointCutUtility;
import aries.control.pointcut.PointCutResolver;
import aries.control.util.ServletInterface;
import aries.org.objectweb.asm.ClassReader;
import aries.org.objectweb.asm.extend.AsmUtility;
import aries.org.objectweb.asm.extend.ClassReaderWrapper;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.HttpServletRequestVisitor;
import aries.org.objectweb.asm.extend.HttpServletResponseVisitor;

public class RealTransformerImpl implements IRealTransformer {
	/**
	 * Created lazily on the first getInstance call, under the class lock.
	 */
	private static RealTransformerImpl transformerInstance;

	public synchronized static RealTransformerImpl getInstance() {
		if (transformerInstance == null) {
			transformerInstance = new RealTransformerImpl();
		}
		return transformerInstance;
	}

	private final PointCutResolver pointCutResolver;
	private final boolean useFastPointCutForPerformance;
	private final PointCutTargetJudgement pointCutTargetJudgement;

	private RealTransformerImpl() {
		// Read once at construction, so later changes to this setting do not affect the existing
		// instance.
		this.useFastPointCutForPerformance = ConfigCache.getBoolean("_use_fast_pointcut_for_performance");
		this.pointCutResolver = new PointCutResolver();
		this.pointCutTargetJudgement = new PointCutTargetJudgement(pointCutResolver);
	}

	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, byte[] classfileBuffer) {
		// With enable_opentelemetry on, every class comes back unchanged before any other check.
		if (ConfigCache.getBoolean("enable_opentelemetry")) {
			return classfileBuffer;
		}
		try {
			// The finally block removes this value on every exit, including the early returns.
			Hooking.CONTEXT.set(loader);
			if (this.ignoreTarget(loader, className, classfileBuffer)) {
				return classfileBuffer;
			}
			// The fast judgement runs before parsing, so rejected classes never pay for the ASM
			// parse.
			if (this.useFastPointCutForPerformance) {
				if (this.pointCutTargetJudgement.judgeBy(className, loader, classBeingRedefined) == false) {
					return classfileBuffer;
				}
			}

			// now stays 0 when verbose_class is off, and verbose() treats 0 as "do not log".
			final long now = Config.verbose_class ? System.currentTimeMillis() : 0l;
			final ClassWrapper cw = AsmUtility.parse(classfileBuffer);

			// Interfaces pass only if they are servlet interfaces or match the filter checked by
			// isHookingTargetInterface.
			if (cw.isInterface() && ServletInterface.isServletInterface(cw.getClassName()) == false && isHookingTargetInterface(cw) == false) {
				return classfileBuffer;
			}
			return transform(loader, className, classBeingRedefined, classfileBuffer, cw, now);
		} finally {
			Hooking.CONTEXT.remove();
		}
	}

	private byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw, long now) {
		int patchCount = 0;
		byte[] hookedClassFileBuffer = null;
		try {
			boolean hooked = false;
			// All pointcuts run, with no stop at the first match; patchCount counts those
			// returning true, e.g. 3 of 5 matching gives 3.
			for (int i = 0; i < this.pointCutResolver.size(); i++) {
				final IPointCut pointCut = this.pointCutResolver.get(i);
				if (pointCut.perform(loader, classBeingRedefined, classfileBuffer, cw)) {
					hooked = true;
					patchCount++;
				}
			}
			// An unhooked class returns null, but a servlet interface is still serialized.
			if (hooked == false) {
				if (ServletInterface.isServletInterface(cw.getClassName()) == false) {
					return null;
				}
			}
			hookedClassFileBuffer = this.toBytes(cw);
			// The dump receives both the original and the rewritten bytes.
			ClassFileDumper.dump(cw.getClassName(), classfileBuffer, hookedClassFileBuffer);
			return hookedClassFileBuffer;
		} catch (final VerifyError verifyError) {
			Logger.debug("I001", verifyError);
		} catch (final Throwable throwable) {
			Logger.info("D002", cw.getClassName());
			Logger.debug("I001", throwable);
		} finally {
			// Runs for every outcome; hooked size is 0 when no rewritten bytes were produced.
			this.verbose(loader, className, classfileBuffer.length, hookedClassFileBuffer != null ? hookedClassFileBuffer.length : 0, patchCount, now);
		}
		return null;
	}

	private byte[] toBytes(ClassWrapper cw) {
		// A wrapper from the servlet visitors is serialized in place of cw when one was built.
		ClassWrapper classWrapper = allVisit(cw);
		return AsmUtility.toBytes(classWrapper != null ? classWrapper : cw);
	}

	private ClassWrapper allVisit(ClassWrapper cw) {
		// The response visitor is tried only when the class is not a servlet request.
		ClassWrapper classWrapper = visitHttpServletRequest(cw);
		if (classWrapper == null) {
			classWrapper = visitHttpServletResponse(cw);
		}
		return classWrapper;
	}

	private ClassWrapper visitHttpServletRequest(ClassWrapper cw) {
		if (ServletInterface.isServletRequest(cw.getClassName())) {
			// The class is serialized and read twice: once to copy it into baseClass, then through
			// HttpServletRequestVisitor built on baseClass. EXPAND_FRAMES makes ASM expand stack
			// map frames for both passes.
			final ClassReaderWrapper baseClassBufferReader = new ClassReaderWrapper(AsmUtility.toBytes(cw));
			final ClassWrapper baseClass = new ClassWrapper();
			baseClassBufferReader.accept(baseClass, ClassReader.EXPAND_FRAMES);
			baseClassBufferReader.accept(new HttpServletRequestVisitor(baseClass), ClassReader.EXPAND_FRAMES);
			return baseClass;
		}
		return null;
	}

	private ClassWrapper visitHttpServletResponse(ClassWrapper clazz) {
		if (ServletInterface.isServletResponse(clazz.getClassName())) {
			final ClassReaderWrapper baseClassBufferReader = new ClassReaderWrapper(AsmUtility.toBytes(clazz));
			final ClassWrapper baseClass = new ClassWrapper();
			baseClassBufferReader.accept(baseClass, ClassReader.EXPAND_FRAMES);
			baseClassBufferReader.accept(new HttpServletResponseVisitor(baseClass), ClassReader.EXPAND_FRAMES);
			return baseClass;
		}
		return null;
	}

	private boolean ignoreTarget(final ClassLoader loader, final String className, final byte[] classfileBuffer) {
		// Skips a null or oversized buffer, a null name, the agent's own aries/ classes, and
		// ignored name or loader patterns. It also skips names starting with "$" except "$Proxy"
		// ones (e.g. "$Proxy12" passes, "$Foo" does not), and any call when no pointcuts exist.
		return classfileBuffer == null || PointCutUtility.isMaxClassSize(classfileBuffer.length) || className == null || className.startsWith("aries/")
				|| PointCutUtility.ignorePattern(className, true) || PointCutUtility.ignorePattern(loader) || (className.startsWith("$") && className.startsWith("$Proxy") == false)
				|| this.pointCutResolver.isEmpty();
	}

	private void verbose(final ClassLoader loader, final String className, final int byteSize, final int hookedByteSize, final int patchCount, final long now) {
		if (now == 0 || Config.verbose_class == false) {
			return;
		}
		// Despite its name, dur is the end timestamp; elapsed time is dur - now.
		final long dur = System.currentTimeMillis();
		final StringBuilder sb = new StringBuilder("LOAD:[");
		// A null loader means the bootstrap loader; otherwise the loader's hash code in hex and
		// its class name are logged.
		if (loader == null) {
			sb.append("BootstrapClassLoader");
			sb.append("] [");
		} else {
			sb.append(Integer.toHexString(loader.hashCode()));
			sb.append("] [").append(loader.getClass().getName()).append("] ");
		}
		sb.append(className).append(" ").append(byteSize).append(" bytes ");
		sb.append(hookedByteSize).append(" patch bytes ").append(patchCount).append(" hk ");
		sb.append(dur - now).append(" ms");
		Logger.info("I001", sb.toString());
	}

	private boolean isHookingTargetInterface(ClassWrapper clazz) {
		// The interface counts as a target when the filter of the resolver's entry 83 accepts it
		// via isA.
		return pointCutResolver.getStringValueOf(83).filter().isA(clazz);
	}

	public PointCutResolver getPointCutResolver() {
		return pointCutResolver;
	}
}
