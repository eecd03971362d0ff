/*
 * Holds the agent protocol's command codes as decimal strings: one string per group, and one per
 * command that starts with its group string and ends with its sub-code, so AgentControl "100" and
 * sub-code 10 give AgentControl_gc "10010". The names map is filled from this class's own fields
 * when the class initializes. log joins a request's two keys into one such string and looks up a
 * name for a timing message. Most codes mirror the short and byte pairs in CmdDef, but the groups
 * AgentList, AgentSettingCopy, ServerInfo and ServerUpgrade appear only here.
 */
package aries.nio.j5;

import aries.base.log.Logger;
import aries.base.util.FieldNameStringMap;
import aries.net.CommandRequest;

public class AgentCmdDef
{
	/**
	 * Unlike every other field here, NONE is a byte, not a String; it holds zero and has no group
	 * prefix.
	 */
	public static final byte NONE=    0;
	public static final String AgentControl=  "100";
	/**
	 * This is group AgentControl "100" plus sub-code 10; CmdDef has the same pair as AgentControl
	 * 100 and AgentControl_gc 10.
	 */
	public static final String AgentControl_gc=  "10010";//JVM's garbage Collection Request
	@Deprecated
	public static final String AgentControl_threaddump_jmx=  "10050";
	public static final String AgentControl_servicedump=  "10060";
	public static final String AgentControl_servicedump_list=  "10061";
	public static final String AgentControl_servicedump_get=  "10062";
	public static final String AgentControl_servicedump_delete=  "10063";
	/**
	 * These three are not in numeric order: 10066 comes before 10065 and 10064, so scan the whole
	 * group before choosing a new sub-code.
	 */
	public static final String AgentControl_createMemoryDump = "10066";
	public static final String AgentControl_restoreAllAutoProfiledClasses = "10065";
	public static final String AgentControl_runScript = "10064";
	public static final String AgentPendingConfig = "105";
	public static final String AgentPendingConfig_applyPendingAdvancedAgentOptions = "10510";
	
	/**
	 * AgentList "110" has no counterpart group in CmdDef. Keys are joined with no separator, so a
	 * new code must not join to a string already in use; for example, Session "1" with a sub-code
	 * 10 would also give "110".
	 */
	public static final String AgentList=  "110";
	public static final String AgentList_setName=  "11010";
	public static final String AgentList_sessionList = "11020";
	public static final String AgentList_allList = "11030";
	public static final String AgentList_allListV2 = "11031";
	public static final String AgentList_listInPeriod = "11051";
	public static final String AgentList_StringNames = "11052";
	public static final String AgentList_longNames = "11054";
	public static final String AgentList_numOfInst = "11061";
	public static final String AgentList_remove = "11063";
	public static final String AgentConfig=  "120";
	public static final String AgentConfig_setTargetGuidExtractionSetting=  "12070";
	public static final String AgentConfig_setApplyPendingTargetGuidExtractionSetting=  "12071";
	public static final String AgentConfig_setTargetUserIdExtractionSetting=  "12080";
	public static final String AgentConfig_setApplyPendingTargetUserIdExtractionSetting=  "12081";
	/**
	 * Sub-codes may have three digits, as 102 does here, so command strings vary in length:
	 * "120102" has six characters and "10010" has five, and the length alone does not show where
	 * the group ends.
	 */
	public static final String AgentConfig_setAdvancedConfig=	"120102";
	public static final String AgentConfig_setPendingAdvancedAgentOptions=	"120107";
	public static final String AgentConfig_getAgentOwnConfig=	"120105";
	public static final String AgentConfig_getAppliedConfig=	"120106";
	/**
	 * AgentSettingCopy joins "121" with one-digit sub-codes, giving the four-character strings
	 * "1211" and "1212".
	 */
	public static final String AgentSettingCopy=  "121";
	public static final String AgentSettingCopy_importCopySupportingSettings=  "1211";
	public static final String AgentSettingCopy_exportCopySupportingSettings=  "1212";
	public static final String DynamicProfile=  "130";
	public static final String DynamicProfile_addMethodStack=  "13010";
	public static final String DynamicProfile_getMethodStack=  "13011";
	public static final String DynamicProfile_newMethodStack=  "13012";
	public static final String DynamicProfile_removeMethodStack=  "13013";
	public static final String DynamicProfile_removeMethodStackTrace=  "13014";
	public static final String DynamicProfile_removeAllMethodStackTrace=  "13015";
	public static final String DynamicProfile_collectionOn= "13030";
	public static final String DynamicProfile_collectionOff= "13040";
	public static final String AgentModule=  "140";
	public static final String AgentModule_upload=  "14030";
	public static final String AgentCheck=  "150";
	public static final String AgentCheck_jar=  "15010";
	public static final String AgentCheck_env=  "15020";
	public static final String AgentNowStat=  "160";
	public static final String AgentNowStat_files=  "16010";
	public static final String AgentNowStat_sockets=  "16020";
	public static final String AgentNowStat_sockets_single=  "16021";
	public static final String AgentNowStat_sockets_newStack=  "16022";
	public static final String AgentNowStat_sockets_stackClear=  "16023";
	public static final String AgentNowStat_sockets_newStackAll = "16025";
	public static final String AgentNowStat_collections=  "16030";
	public static final String AgentNowStat_collections_single=  "16031";
	public static final String AgentNowStat_collections_newStack=  "16032";
	public static final String AgentNowStat_collections_newStackAll=  "16033";
	public static final String AgentNowStat_collections_stackClear=  "16034";
	@Deprecated
	public static final String AgentNowStat_collections_setCtrValue=  "16035";
	public static final String AgentNowStat_collections_setCtrValueInMemory=  "16036";
	public static final String AgentNowStat_download_class=  "16070";
	public static final String AgentNowStat_invalid_resource_modification_check_directories=	"16080";
	public static final String AgentInfo=  "170";
	public static final String AgentInfo_getPendingUpgradeInfo=  "17021";
	public static final String AgentInfo_getLogList=  "17022";
	public static final String AgentInfo_getLogListByPeriod=  "17029";
	public static final String AgentInfo_getLog=  "17023";
	public static final String AgentInfo_getPartialLog=  "17034";
	public static final String AgentInfo_removeLog=  "17024";
	public static final String AgentInfo_getConfigFileList=  "17032";
	public static final String AgentInfo_getConfigFile=  "17033";
	public static final String AgentInfo_searchLoadedClassAsList=  "17025";
	public static final String AgentInfo_searchChildLoadedClassNodes=  "17026";
	public static final String AgentInfo_searchClassFromDirectoryOrFile=  "17027";
	public static final String AgentInfo_searchModifiedFile=  "17028";
	public static final String AgentInfo_isPendingAdvancedAgentOptions=  "17030";
	public static final String AgentInfo_getDiskUsageByFileSystem=  "17031";	
	
	public static final String ServerInfo = "175";
	public static final String ServerInfo_getDataServerVersion = "17510";
	public static final String ServerInfo_getBackupPath = "17511";
	public static final String ServerInfo_getDBPath = "17512";

	
	public static final String ServletFilter=	"180";
	public static final String ServletFilter_list=	"18010";
	public static final String ActiveService = "500";
	public static final String ActiveService_getList= "50011";
	public static final String ActiveService_detail= "50020";
	public static final String ActiveService_detailV2= "50021";
	public static final String ActiveService_threadkill= "50030";
	public static final String ActiveService_getProfiles= "50051";
	public static final String ActiveService_interrupt= "50060";
	public static final String ActiveService_priority_change= "50070";
	public static final String ActiveService_suspend= "50080";
	public static final String ActiveService_resume= "50090";

	public static final String AgentThread = "632";
	public static final String AgentThread_list = "63210";
	public static final String AgentThread_detail = "63220";

	public static final String ServerUpgrade="711";
	public static final String ServerUpgrade_upgrade="71110";
	/**
	 * Session is the one-character group "1", so its commands are the two-character strings "11"
	 * and "12", matching CmdDef's Session 1 with sub-codes 1 and 2.
	 */
	public static final String Session="1";
	public static final String Session_CreateAgentSession="11";
	public static final String Session_CreateViewSession="12";
	public static final String AgentTextControl="721";
	public static final String AgentTextControl_reset="7211";
	public static final String AgentDataPut="722";
	public static final String AgentDataPut_putRecord="7221";
	public static final String AgentDataPut_putRawData="7222";
	
	/**
	 * Filled from this class's fields during class initialization, so it is ready before the first
	 * call to log.
	 */
	public static FieldNameStringMap names=FieldNameStringMap.toMap(AgentCmdDef.class);
	
	/**
	 * Logs one info line under the code "D005" with both keys, the name their joined string maps
	 * to, and the elapsed time in whole milliseconds. nanoSec is divided by 1,000,000 using
	 * integer division, so 2,999,999 ns prints as 2ms and anything under 1,000,000 ns prints as
	 * 0ms.
	 */
	public static void log(CommandRequest r, long nanoSec){
		java.lang.String fmt = "[%s:%s:%s] command execute elapsed time = %dms"; 
		// The string literal between the keys forces string concatenation whatever the key types
		// are, so numeric keys 100 and 10 give "10010" rather than the sum 110.
		Logger.info("D005", String.format(fmt, r.level1Key, r.level2Key, names.getName(r.level1Key+""+r.level2Key), nanoSec/1000000L));
	}
}
