/*
 * Assigns an int id to each redefinable configuration key and builds names from this class with
 * FieldNameObjectMap.toMap. Keys of one area share an id, while the area's param and return keys
 * get the next ids. For example, every profile_method selector is 11, profile_method_param is 12
 * and profile_method_return is 13. Equal ids mean a change to any key in the group is dispatched
 * the same way.
 */
package aries.config;

import aries.util.FieldNameObjectMap;

// Maps each config name to the id of the listener that handles its redefinition
public class AgentConfigRedefineDef {
	/**
	 * The custom profiling group is the only one on id 36. Its ignore and selector keys all share
	 * it, and it has no separate param or return entries.
	 */
	public static final int profile_custom_ignore_class = 36;
	public static final int profile_custom_ignore_super = 36;
	public static final int profile_custom_ignore_interface = 36;
	public static final int profile_custom_ignore_pattern = 36;
	public static final int profile_custom_class = 36;
	public static final int profile_custom_super = 36;
	public static final int profile_custom_interface = 36;
	public static final int profile_custom_pattern = 36;

	public static final int profile_method_ignore_class = 11;
	public static final int profile_method_ignore_super = 11;
	public static final int profile_method_ignore_interface = 11;
	public static final int profile_method_ignore_pattern = 11;
	public static final int profile_method_class = 11;
	public static final int profile_method_super = 11;
	public static final int profile_method_interface = 11;
	public static final int profile_method_pattern = 11;
	public static final int profile_method_param = 12;
	public static final int profile_method_return = 13;


	/**
	 * ntype shares 29 with the external-call selectors rather than taking an id of its own.
	 */
	public static final int profile_externalcall_ntype = 29;
	public static final int profile_externalcall_ignore_class = 29;
	public static final int profile_externalcall_ignore_super = 29;
	public static final int profile_externalcall_ignore_interface = 29;
	public static final int profile_externalcall_ignore_pattern = 29;
	public static final int profile_externalcall_class = 29;
	public static final int profile_externalcall_super = 29;
	public static final int profile_externalcall_interface = 29;
	public static final int profile_externalcall_pattern = 29;
	public static final int profile_externalcall_name_param = 30;
	public static final int profile_externalcall_name_return = 31;

	public static final int service_append_naming_ntype = 33;
	public static final int service_append_naming_ignore_class = 33;
	public static final int service_append_naming_ignore_super = 33;
	public static final int service_append_naming_ignore_interface = 33;
	public static final int service_append_naming_ignore_pattern = 33;

	public static final int service_append_naming_class = 33;
	public static final int service_append_naming_super = 33;
	public static final int service_append_naming_interface = 33;
	public static final int service_append_naming_pattern = 33;
	/**
	 * Follows the group-plus-two pattern: selectors 33, param 34, return 35.
	 */
	public static final int service_append_naming_param = 34;
	public static final int service_append_naming_return = 35;


	public static final int service_user_param = 17;
	public static final int service_user_return = 18;

	/**
	 * Client IP keys use 26 and 27; id 28 is not assigned in this class.
	 */
	public static final int transaction_client_ip_parameter = 26;
	public static final int transaction_client_ip_return = 27;

	public static final int service_guid_param = 15;
	/**
	 * Here the return key has the lower id, 14, and param has 15, the reverse of the
	 * param-before-return order the other pairs use.
	 */
	public static final int service_guid_return = 14;
	public static final int service_guid_urlconnection = 16;
	
	public static final int profile_service_ntype = 19;
	public static final int profile_service_ignore_class = 19;
	public static final int profile_service_ignore_super = 19;
	public static final int profile_service_ignore_interface = 19;
	public static final int profile_service_ignore_pattern = 19;

	/**
	 * Shares 19 with the profile_service selectors, so it is grouped with them, not given an id of
	 * its own.
	 */
	public static final int application_start_point= 19;
	
	public static final int profile_service_class = 19;
	public static final int profile_service_super = 19;
	public static final int profile_service_interface = 19;
	public static final int profile_service_pattern = 19;

	/**
	 * Name param and return take 24 and 25; no key here uses ids 20 to 23.
	 */
	public static final int profile_service_name_param = 24;
	public static final int profile_service_name_return = 25;
	
	private AgentConfigRedefineDef() {
	}
	
	/**
	 * Unlike the names fields of AgentConfigDef and AgentConfigIgnoreDef, this one is not final,
	 * so code can assign a different map to it after class initialisation.
	 */
	public static FieldNameObjectMap names = FieldNameObjectMap.toMap(AgentConfigRedefineDef.class);
	
}
