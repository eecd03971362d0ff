/*
 * Holds the same command codes as numbers: each group is a short and each command within it is a
 * byte. A command is identified only by the pair, because the same byte value recurs across
 * groups; 10 is used by AgentControl, DynamicProfile, AgentCheck and others. Written as decimal
 * text and joined, a pair gives the matching string in AgentCmdDef, so AgentControl 100 and
 * AgentControl_gc 10 become "10010". The groups AgentHeap, JvmInfo, JvmTiJni and
 * RepetitiveCallObservation have no string form there.
 */
package aries.nio.j5;

public class CmdDef
{
	/**
	 * Private, so no other class can create an instance.
	 */
	private CmdDef(){}
	/**
	 * NONE is zero, a value that no group or sub-code below uses.
	 */
	public static final byte NONE=    0;
	/**
	 * Group codes are shorts because several exceed the byte range of -128 to 127, such as
	 * ActiveService 500 and AgentDataPut 722; 100 itself would fit in a byte.
	 */
	public static final short AgentControl=   100;
	public static final byte AgentControl_gc=   10;//JVM's garbage Collection Request
	@Deprecated
	public static final byte AgentControl_threaddump_jmx=   50;
	public static final byte AgentControl_servicedump=   60;
	public static final byte AgentControl_servicedump_list=   61;
	public static final byte AgentControl_servicedump_get=   62;
	public static final byte AgentControl_servicedump_delete=   63;
	/**
	 * Sub-codes 66, 65 and 64 are declared out of numeric order, so check the whole group before
	 * reusing a value.
	 */
	public static final byte AgentControl_createMemoryDump = 66;
	public static final byte AgentControl_restoreAllAutoProfiledClasses = 65;
	public static final byte AgentControl_runScript = 64;
	public static final short AgentPendingConfig = 105;
	public static final byte AgentPendingConfig_applyPendingAdvancedAgentOptions = 10;
	
	public static final short AgentConfig=   120;//Agent의 환경설정을 load하게 함
	public static final byte AgentConfig_setTargetGuidExtractionSetting=   70;
	public static final byte AgentConfig_setApplyPendingTargetGuidExtractionSetting=   71;
	public static final byte AgentConfig_setTargetUserIdExtractionSetting=   80;
	public static final byte AgentConfig_setApplyPendingTargetUserIdExtractionSetting=   81;
	/**
	 * Sub-codes are bytes, so the largest usable value is 127, and 102 and 107 here leave little
	 * room. Assigning 128 to a byte constant does not compile without a cast, and with a cast it
	 * becomes -128.
	 */
	public static final byte AgentConfig_setAdvancedConfig=	102;
	public static final byte AgentConfig_setPendingAdvancedAgentOptions=	107;
	/**
	 * getAgentOwnConfig is 105, the same number as the group AgentPendingConfig; the types differ,
	 * so the value alone does not say which kind of code it is.
	 */
	public static final byte AgentConfig_getAgentOwnConfig=	105;
	public static final byte AgentConfig_getAppliedConfig=	106;
	
	public static final short DynamicProfile= 130;
	public static final byte DynamicProfile_addMethodStack= 10;
	public static final byte DynamicProfile_getMethodStack= 11;
	public static final byte DynamicProfile_newMethodStack= 12;
	public static final byte DynamicProfile_removeMethodStack= 13;
	public static final byte DynamicProfile_removeMethodStackTrace= 14;
	public static final byte DynamicProfile_removeAllMethodStackTrace= 15;
	public static final byte DynamicProfile_collectionOn= 30;
	public static final byte DynamicProfile_collectionOff= 40;
	
	public static final short AgentModule= 140;
	public static final byte AgentModule_upload= 30;

	public static final short AgentCheck= 150;
	public static final byte AgentCheck_jar= 10;
	public static final byte AgentCheck_env= 20;
	
	public static final short AgentNowStat= 160;
	public static final byte AgentNowStat_files= 10;
	public static final byte AgentNowStat_sockets= 20;
	public static final byte AgentNowStat_sockets_single= 21;
	public static final byte AgentNowStat_sockets_newStack= 22;
	public static final byte AgentNowStat_sockets_stackClear= 23;
	public static final byte AgentNowStat_sockets_newStackAll = 25;
	public static final byte AgentNowStat_collections= 30;
	public static final byte AgentNowStat_collections_single= 31;
	public static final byte AgentNowStat_collections_newStack= 32;
	public static final byte AgentNowStat_collections_newStackAll= 33;
	public static final byte AgentNowStat_collections_stackClear= 34;
	@Deprecated
	public static final byte AgentNowStat_collections_setCtrValue= 35;
	public static final byte AgentNowStat_collections_setCtrValueInMemory= 36;
	public static final byte AgentNowStat_download_class= 70;
	public static final byte AgentNowStat_invalid_resource_modification_check_directories=	80;
	//AGENT INFORMATION
	public static final short AgentInfo= 170;
	/**
	 * AgentInfo sub-codes run from 21 to 34 but are declared out of numeric order; for example, 29
	 * follows 22 and 34 follows 23.
	 */
	public static final byte AgentInfo_getPendingUpgradeInfo= 21;
	public static final byte AgentInfo_getLogList= 22;
	public static final byte AgentInfo_getLogListByPeriod= 29;
	public static final byte AgentInfo_getLog= 23;
	public static final byte AgentInfo_getPartialLog= 34;
	public static final byte AgentInfo_removeLog= 24;
	public static final byte AgentInfo_getConfigFileList= 32;
	public static final byte AgentInfo_getConfigFile= 33;
	public static final byte AgentInfo_searchLoadedClassAsList= 25;
	public static final byte AgentInfo_searchChildLoadedClassNodes= 26;
	public static final byte AgentInfo_searchClassFromDirectoryOrFile= 27;
	public static final byte AgentInfo_searchModifiedFile= 28;
	public static final byte AgentInfo_isPendingAdvancedAgentOptions= 30;
	public static final byte AgentInfo_getDiskUsageByFileSystem= 31;
	
	public static final short ServletFilter=	180;
	public static final byte ServletFilter_list=	10;

	public static final short ActiveService= 500;
	public static final byte ActiveService_getList= 11;
	public static final byte ActiveService_detail= 20;
	public static final byte ActiveService_detailV2= 21;
	public static final byte ActiveService_threadkill= 30;
	public static final byte ActiveService_getProfiles= 51;
	public static final byte ActiveService_interrupt= 60;
	public static final byte ActiveService_priority_change= 70;
	public static final byte ActiveService_suspend= 80;
	public static final byte ActiveService_resume= 90;
	
	/**
	 * AgentHeap 631 with its three sub-codes and JvmTiJni 633 are deprecated as whole groups; the
	 * AgentThread group 632 between them is not.
	 */
	@Deprecated
	public static final short AgentHeap= 631;
	@Deprecated
	public static final byte AgentHeap_gcInfo= 10;
	@Deprecated
	public static final byte AgentHeap_memPool= 20;
	@Deprecated
	public static final byte AgentHeap_data= 30;
	
	public static final short JvmInfo= 190;
	public static final byte JvmInfo_status= 10;

	public static final short AgentThread = 632;
	public static final byte AgentThread_list = 10;
	public static final byte AgentThread_detail = 20;
	
	@Deprecated
	public static final short JvmTiJni = 633;
	@Deprecated
	public static final byte JvmTiJni_topLoadedClasses = 10;
	@Deprecated
	public static final byte JvmTiJni_topLoadedObjects = 20;
	@Deprecated
	public static final byte JvmTiJni_topLoadedObjectsLimit = 30;
	@Deprecated
	public static final byte JvmTiJni_dumpHeap = 40;
	@Deprecated
	public static final byte JvmTiJni_loadRealtimeDumpData = 50;
	
	


	/**
	 * Session 1 with sub-codes 1 and 2 corresponds to the strings "11" and "12" in AgentCmdDef.
	 */
	public static final short Session=	1;
	public static final byte Session_CreateAgentSession=	1;
	public static final byte Session_CreateViewSession=	2;
	
	public static final short AgentTextControl=			721;
	public static final byte AgentTextControl_reset=	1;
	
	public static final short AgentDataPut=			722;
	public static final byte AgentDataPut_putRecord=	1;
	public static final byte AgentDataPut_putRawData=	2;
	
	/**
	 * RepetitiveCallObservation 738 is the highest group code here and exists only in this class.
	 */
	public static final short RepetitiveCallObservation=			738;
	public static final byte RepetitiveCallObservation_getSummary=1;

}
