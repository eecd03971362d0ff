/*
 * Exposes a specification version and an implementation version as strings.
 */
package aries.base;

public interface Version {
	String getSpecificationVersion();

	String getImplementationVersion();
}
