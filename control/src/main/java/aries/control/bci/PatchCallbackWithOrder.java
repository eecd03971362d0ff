/*
 * Selects methods that pass the pointcut checks and have an entry in a parameter table, then
 * passes that entry to the patch as the order string. condition stores the looked-up value in a
 * field that patch then reads. So patch must follow the condition call for the same method on the
 * same instance.
 */
package aries.control.bci;

import aries.control.IFilter;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.org.objectweb.asm.extend.MethodWrapper;
import aries.util.StringKeyHashtable;

public class PatchCallbackWithOrder implements PatchCallback
{
	private final StringBuilder key = new StringBuilder();
	private StringKeyHashtable parsedParameter;
	private final IFilter filter;
	private String order;

	public PatchCallbackWithOrder(IFilter filter)
	{
		this.filter = filter;
	}

	public void setParameter(StringKeyHashtable parsedParameter)
	{
		this.parsedParameter = parsedParameter;
	}

	@Override
	public boolean condition(MethodWrapper mw, ClassWrapper cw, MethodSelector ms)
	{
		// @formatter:off
		if (PointCutValidator.validation(filter, cw.getClassName(), mw) && AsmPointCutUtility.isMethodOk(mw, ms)) {
		// @formatter:on
			// 引数なしの場合はそのまま、
			// 引数ありの場合はパターンを連結したパターンで一致するメソッドを確認。
			key.delete(0, key.length());
			// The key is tried first without the descriptor and then with it. For class C, method
			// m and descriptor ()V, the lookups are "C m" and then "C m()V".
			key.append(cw.getClassName()).append(" ").append(mw.mn.name);
			order = getParameter(key.toString());
			if (order == null) {
				key.append(mw.mn.desc);
				order = getParameter(key.toString());
			}
			return order != null;
		}
		return false;
	}

	@Override
	public boolean patch(MethodWrapper mw, Patch patch, ClassWrapper cw)
	{
		return patch.patch(cw, mw, order);
	}

	private String getParameter(String key)
	{
		// With no table set, every lookup misses, so condition returns false.
		if (parsedParameter == null) {
			return null;
		}
		return (String) parsedParameter.get(key);
	}
}
