/*
 * Encodes the allowed method visibilities as a bit mask and tests a method's visibility against
 * it. makeAccess builds the mask from names, and isOkAccess checks a method against it.
 */
package aries.control.bci;

public class CommonPointCutUtil
{
	/**
	 * This bit is for methods with none of the public, private or protected flags. ACCESS_ALL sets
	 * all four bits: 1|2|4|8 = 15.
	 */
	private final static int ACCESS_NONE = 8;
	private final static int ACCESS_PROTECTED = 4;
	private final static int ACCESS_PRIVATE = 2;
	private final static int ACCESS_PUBLIC = 1;
	private final static int ACCESS_ALL = 15;
	private final static String ACCESS_STR_PUBLIC = "public";
	private final static String ACCESS_STR_PRIVATE = "private";
	private final static String ACCESS_STR_PROTECTED = "protected";
	private final static String ACCESS_STR_NONE = "none";

	private CommonPointCutUtil()
	{

	}

	public static boolean isOkAccess(byte access, boolean isPublic, boolean isPrivate, boolean isProtected)
	{
		if (access == ACCESS_ALL) {
			return true;
		} else if (isPublic) {
			return (access & ACCESS_PUBLIC) != 0;
		} else if (isPrivate) {
			return (access & ACCESS_PRIVATE) != 0;
		} else if (isProtected) {
			return (access & ACCESS_PROTECTED) != 0;
		} else {
			return (access & ACCESS_NONE) != 0;
		}
	}

	public static byte makeAccess(String[] names)
	{
		byte access = 0;
		// Unknown names are ignored. Null, empty or all-unknown input yields ACCESS_ALL. For
		// example, {"public","none"} gives 1|8 = 9, while {"static"} gives 15.
		if (names == null || names.length == 0) {
			return ACCESS_ALL;
		} else {
			for (String name : names) {
				if (ACCESS_STR_PUBLIC.equals(name)) {
					access |= ACCESS_PUBLIC;
				} else if (ACCESS_STR_PRIVATE.equals(name)) {
					access |= ACCESS_PRIVATE;
				} else if (ACCESS_STR_PROTECTED.equals(name)) {
					access |= ACCESS_PROTECTED;
				} else if (ACCESS_STR_NONE.equals(name)) {
					access |= ACCESS_NONE;
				}
			}
			if (access == 0) {
				return ACCESS_ALL;
			} else {
				return access;
			}
		}
	}
}
