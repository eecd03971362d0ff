/*
 * Decides whether a class being loaded or redefined should go on to patching. It tries a fixed
 * series of filters and pointcuts in turn and answers true at the first match. Eight pointcuts are
 * fetched from the resolver once, at construction. The filter objects are created once per
 * instance and reused for every class checked.
 */
package aries.control.bci;

import aries.control.IFilter;
import aries.control.IPointCut;
import aries.control.bci.filter.HttpServletRequestFilter;
import aries.control.bci.filter.HttpServletResponseFilter;
import aries.control.bci.filter.PublicFilter;
import aries.control.bci.filter.RmiAddAbstractSetGuidMethodFilter;
import aries.control.bci.filter.ServletFilter;
import aries.control.bci.pointcut.JdbcPointCutDispatcher;
import aries.control.pointcut.PointCutResolver;
import aries.org.objectweb.asm.extend.AsmUtility;

public class PointCutTargetJudgement
{
	private final IPointCut[] pointCuts;
	private final IFilter rmiAddAbstractSetGuidMethodFilter = new RmiAddAbstractSetGuidMethodFilter();
	private final IFilter publicFilter = new PublicFilter();
	private final JdbcPointCutDispatcher jdbcPointCutDispatcher = new JdbcPointCutDispatcher();
	private final IFilter httpServletRequestFilter = new HttpServletRequestFilter();
	private final IFilter httpServletResponseFilter = new HttpServletResponseFilter();
	private final ServletFilter servletFilter = new ServletFilter();

	public PointCutTargetJudgement(PointCutResolver pointCutResolver)
	{
		pointCuts = new IPointCut[] {
			pointCutResolver.getStringValueOf(28)
			, pointCutResolver.getStringValueOf(75)
			, pointCutResolver.getStringValueOf(40)
			, pointCutResolver.getStringValueOf(39)
			, pointCutResolver.getStringValueOf(32)
			, pointCutResolver.getStringValueOf(36)
			, pointCutResolver.getStringValueOf(11)
			, pointCutResolver.getStringValueOf(19)
		};
	}

	/**
	 * 対象クラスか判断する。
	 * @return true：処理対象クラス
	 */
	public boolean judgeBy(String className, ClassLoader loader, Class<?> classBeingRedefined)
	{
		// The name is converted once so that every check below sees the same form.
		className = AsmUtility.convertForAgent(className);
		if (rmiAddAbstractSetGuidMethodFilter.allow(className)) {
			return true;
		}
		if (publicFilter.allow(className)) {
			return true;
		}
		if (jdbcPointCutDispatcher.isTargetAll(className)) {
			return true;
		}

		// 定義済みのJavaポイントカット
		for (IPointCut it : pointCuts) {
			// Each pointcut is asked by name alone and then together with the class being
			// redefined; either match is enough.
			if (it.isTarget(className)) {
				return true;
			}
			if (it.isTarget(className, classBeingRedefined)) {
				return true;
			}
		}

		// ここから下はServletに関するクラス
		if (servletFilter.isA(className, loader)) {
			return true;
		}
		if (httpServletRequestFilter.allow(className)) {
			return true;
		}
		if (httpServletResponseFilter.isA(className)) {
			return true;
		}
		// Reached only when no filter or pointcut matched.
		return false;
	}
}
