/*
 * Maps a changed configuration key and a point-cut type code to the class lists that must be
 * re-instrumented. set routes groups of type codes to helpers. List-based helpers re-read a config
 * value only when the changed key equals that value's name, then pass its entries to
 * PointCutUtil.redefine with the same type. Parameter codes 12, 15, 17, 24, 26, 30 and 34 reload
 * their hashtable whatever the key. Codes 14, 18 and 27 always reload their return lists.
 */
package aries.control.pointcut;

import aries.base.config.ConfigCache;
import aries.util.StringKeyHashtable;

public class RedefineResolver {
	
	private RedefineResolver() {}
	
	// type is a point cut type code
	public static void set(int type, String key) {
		
		// Type codes not listed here do nothing.
		switch (type) {
		
		case 19:
		case 24: 
		case 25: {
			redefineService(type, key);
			break;
		}
		
		case 11: 
		case 12:
		case 13: {
			redefineMethod(type, key);
			break;
		}
		
		case 29:
		case 30:
		case 31: {
			redefineExternalCall(type, key);
			break;
		}

		case 33:
		case 34: 
		case 35: {
			redefineServiceAppendName(type, key);
			break;
		}

		// These codes ignore the key and are dispatched through redefine(int).
		case 15:
		case 14:
		case 17:
		case 18:
		case 26:
		case 27: {
			redefine(type);
			break;
		}
		
		case 36: {
			redefineCustomTrace(type, key);
			break;
		}
	}
		
}


	/**
	 * Return-value codes pass true, so they reload unconditionally. Parameter codes reload from a
	 * hashtable built from the named value.
	 */
	public static void redefine(int type) {


		switch (type) {
		case 14: {
			redefine(true,
					ConfigCache.getValues("service_guid_return"),
					type);
			break;
		}
		case 15: {
			redefine(
					ConfigCache.getHashtableForValues("service_guid_param"),
					type);
			break;
		}

		case 17: {
			redefine(
					ConfigCache.getHashtableForValues("service_user_param"),
					type);
			break;
		}
		case 18: {
			redefine(true,
					ConfigCache.getValues("service_user_return"),
					type);
			break;
		}
		case 26: {
			redefine(ConfigCache
					.getHashtableForValues("transaction_client_ip_parameter"), type);
			break;
		}
		case 27: {
			redefine(true,
					ConfigCache.getValues("transaction_client_ip_return"),
					type);
			break;
		}
		}
	}

	/**
	 * Each call compares key with one config name. For example, a change to
	 * profile_method_ignore_pattern reloads only that list, and the other eight calls return at
	 * once.
	 */
	private static void redefineMethod(int type, String key) {
		
		switch (type) {
		case 11: {
			redefine(key, "profile_method_class", type);
			redefine(key, "profile_method_super", type);
			redefine(key, "profile_method_interface", type);
			
			redefine(key, "profile_method_pattern", type);
			redefine(key, "profile_method_ignore_class", type);
			redefine(key, "profile_method_ignore_super", type);
			redefine(key, "profile_method_ignore_interface", type);
			redefine(key, "profile_method_ignore_pattern", type);
			
			// Under type 11, PointCutUtil.redefine only re-instruments the auto-profile classes;
			// it does not prune them the way restore does.
			redefine(key, "auto_profile_method_class", type);
			break;
		}
		case 12: {
			// The key is not consulted for the parameter code.
			redefine(ConfigCache.getHashtableForValues("profile_method_param"), type);
			break;
		}
		case 13: {
			redefine(key, "profile_method_return", type);
			break;
		}
		}

	}

	/**
	 * Only code 36 is handled; the switch mirrors the other helpers.
	 */
	private static void redefineCustomTrace(int type, String key) {
		
		switch (type) {
		case 36: {
			redefine(key, "profile_custom_class", type);
			redefine(key, "profile_custom_super", type);
			redefine(key, "profile_custom_interface", type);
			redefine(key, "profile_custom_pattern", type);
			redefine(key, "profile_custom_ignore_class", type);
			redefine(key, "profile_custom_ignore_super", type);
			redefine(key, "profile_custom_ignore_interface", type);
			redefine(key, "profile_custom_ignore_pattern", type);
			break;
		}
		}

	}
	
	private static void redefineServiceAppendName(int type, String key) {
		
		switch (type) {
		case 33: {
			redefine(key, "service_append_naming_class", type);
			redefine(key, "service_append_naming_super", type);
			redefine(key, "service_append_naming_interface", type);
			redefine(key, "service_append_naming_pattern", type);
			redefine(key, "service_append_naming_ignore_class", type);
			redefine(key, "service_append_naming_ignore_super", type);
			redefine(key, "service_append_naming_ignore_interface", type);
			redefine(key, "service_append_naming_ignore_pattern", type);
			break;
		}
		case 34: {
			redefine(ConfigCache.getHashtableForValues("service_append_naming_param"), type);
			break;
		}
		case 35: {
			redefine(key, "service_append_naming_return", type);
			break;
		}
		
		}
		

	}

	private static void redefineExternalCall(int type, String key) {
		
		switch (type) {
		case 29: {
			redefine(key, "profile_externalcall_class", type);
			redefine(key, "profile_externalcall_super", type);
			redefine(key, "profile_externalcall_interface", type);
			redefine(key, "profile_externalcall_pattern", type);
			redefine(key, "profile_externalcall_ignore_class", type);
			redefine(key, "profile_externalcall_ignore_super", type);
			redefine(key, "profile_externalcall_ignore_interface", type);
			redefine(key, "profile_externalcall_ignore_pattern", type);

			break;
		}
		case 30: {
			redefine(ConfigCache.getHashtableForValues("profile_externalcall_name_param"), type);
			break;
		}
		case 31: {
			redefine(key, "profile_externalcall_name_return", type);
			break;
		}

		}
	}

	private static void redefineService(int type, String key) {
		
		switch (type) {
		case 19: {
			// The application start point is reloaded under the same service type as the service
			// lists.
			redefine(key, "application_start_point", type);
			
			redefine(key, "profile_service_class", type);
			redefine(key, "profile_service_super", type);
			redefine(key, "profile_service_interface", type);
			
			redefine(key, "profile_service_pattern", type);
			redefine(key, "profile_service_ignore_class", type);
			redefine(key, "profile_service_ignore_super", type);
			redefine(key, "profile_service_ignore_interface", type);
			redefine(key, "profile_service_ignore_pattern", type);
			break;
		}
		case 24: {
			redefine(ConfigCache.getHashtableForValues("profile_service_name_param"), type);
			break;
		}
		case 25: {
			redefine(key, "profile_service_name_return", type);
			break;
		}
		}

	}

	/**
	 * target.equals(key) is false for a null key. For example, key "profile_service_class" with
	 * target "profile_service_super" leaves the call as a no-op.
	 */
	private static void redefine(String key, String target, int type) {
		redefine(target.equals(key), ConfigCache.getValues(target), type);
	}

	/**
	 * A false isCompare, or a null or empty list, results in no redefinition.
	 */
	private static void redefine(boolean isCompare, String[] configure, int type) {
		if (!isCompare)
			return;
		if (configure != null && configure.length > 0) {
			PointCutUtil.redefine(configure, type);
		}
	}

	/**
	 * A null or empty table is skipped before PointCutUtil is reached.
	 */
	private static void redefine(StringKeyHashtable classList, int type) {
		if (classList != null && classList.isEmpty() == false) {
			PointCutUtil.redefine(classList, type);
		}
	}
	
	
	
}
