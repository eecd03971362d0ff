/*
 * Runs on the redefine executor and redefines the given classes in batches of ten. It sleeps 100
 * ms after each full batch. Any batch that fails as a whole, or holds a single class, is retried
 * one class at a time. It returns false only when a Throwable escapes; per-class failures in the
 * retry are just logged.
 */
package aries.control.pointcut;

import aries.base.ErrorRaiser;
import aries.base.JavaAgent;
import aries.base.log.Logger;
import aries.util.RUNCTR;

import java.lang.instrument.ClassDefinition;
import java.util.List;
import java.util.concurrent.Callable;

public class RedefineWorker implements Callable<Boolean> {

	private final List<ClassDefinition> definitionList;
	
	RedefineWorker(List<ClassDefinition> definitionList) {
		this.definitionList = definitionList;
	}

	@Override
	public Boolean call() {
		if (definitionList == null || definitionList.isEmpty()) return true;
		
		try {
			int unit = 10;
			int size = definitionList.size();
			// For example, 23 definitions give count 2 and reminder 3: full batches [0,10) and
			// [10,20), each followed by a sleep, then [20,23) with no sleep.
			int count = size / unit;
			int reminder = size % unit;
			for (int i = 0; i < count; i++) {
				int start = i * unit;
				int end = (i + 1) * unit;
				List<ClassDefinition> subList = definitionList.subList(start, Math.min(end, size));
				redefineClasses(subList);
				RUNCTR.sleep(100L);
			}
			if (reminder > 0) redefineClasses(definitionList.subList(count * unit, size));
		} catch (Throwable e) {
			// The error is reported through ErrorRaiser as well as logged before false is returned
			// to the waiting caller.
			ErrorRaiser.raise(Thread.currentThread(), e);
			Logger.info("D006", "redefine(Map<Class<?>, byte[]> classes)");
			Logger.info("D006", e);
			return false;
		}
		return true;
	}
	
	private void redefineClasses(List<ClassDefinition> unit) {
		
		boolean result = false;
		
		// A one-element batch skips the bulk call, so result stays false and it goes straight to
		// the single-class path.
		if (unit != null && unit.size() > 1) {
			result = JavaAgent.redefineClasses(unit.toArray(new ClassDefinition[0]), false);
		}
		
		/* 안되면 하나씩... */
		failoverRedefineClasses(result, unit);
	}
	
	private void failoverRedefineClasses(boolean result, List<ClassDefinition> unit) {
		// A null or empty batch, or one that succeeded in bulk, needs no retry.
		if (result || unit == null || unit.isEmpty()) return;
		for (ClassDefinition definition : unit) {
			boolean ret = JavaAgent.redefineClasses(new ClassDefinition[] {definition});
			if (ret == false) {
				// A class that still fails is logged and skipped, and the remaining classes are
				// still attempted.
				Logger.info("D007", definition.getDefinitionClass());
			}
		}
	}

}
