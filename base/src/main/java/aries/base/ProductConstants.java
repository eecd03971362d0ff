/*
 * Product naming strings: a library prefix, the config environment variable, and a default config
 * file in the working directory.
 */
package aries.base;

import java.io.File;

public final class ProductConstants {
	public static String LIB_PREFIX = "jennifer";
	public static String PRODUCT_TO_LOWERCASE = "Jennifer".toLowerCase();
	public static String ENV_CONFIG_NAME = "JENNIFER_CONFIG";
	public static String DEFAULT_CONFIG_FILE = "." + File.separator + "jennifer.conf";

	private ProductConstants() {
	}
}
