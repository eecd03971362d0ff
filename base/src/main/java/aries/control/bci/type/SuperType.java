/*
 * Base for hook types that stores an id taken from a class's simple name and a target class name,
 * given directly or taken from a Class via getName.
 */
package aries.control.bci.type;

import aries.control.bci.IType;

public abstract class SuperType implements IType {
	private final String id;
	private final String className;

	protected SuperType(Class<?> id, String className) {
		this.id = id.getSimpleName();
		this.className = className;
	}

	protected SuperType(Class<?> id, Class<?> className) {
		this(id, className.getName());
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getClassName() {
		return className;
	}

}
