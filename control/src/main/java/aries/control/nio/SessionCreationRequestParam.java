/*
 * Builds the parameter map sent with a session creation request. The map gathers identity,
 * runtime, host and container details together with the default settings into one TMAP. create
 * fills most entries in a fixed sequence and then clears the internal resource monitor's error
 * type, so each error code goes out in one request only. The package-private helpers add the
 * preconfigured instance name and the network security key to a map the caller already holds, so
 * they are meant to run on create's result.
 */
package aries.control.nio;

import aries.base.InternalResourceMonitor;
import aries.base.config.ConfigCache;
import aries.base.core.SystemInfo;
import aries.base.log.Logger;
import aries.base.status.HostName;
import aries.base.util.AgentProperty;
import aries.base.util.BaseConfigureUtils;
import aries.config.AgentConfigDef;
import aries.config.AgentConfigIgnoreDef;
import aries.config.AgentConfigValueDef;
import aries.control.AESBytesSerializerKeeper;
import aries.control.AgentImplVersion;
import aries.control.util.ConfigLine;
import aries.lang.BYTE;
import aries.lang.LONG_STRING;
import aries.lang.SHORT;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.util.AESBytesSerialization;
import aries.util.JMXManagementFactory;
import aries.util.StringSet;
import aries.util.SystemEnv;
import aries.util.SystemProperty;

import java.io.File;

/**
 * 要求手段 : セッションクリエーションのリクエストメッセージのパラメータ作成<br>
 * 実現手段 : ホスト,OSに関する事項,及び、設定情報等を含む形で返す<br>
 * 特記事項 : 無し
 */
public class SessionCreationRequestParam
{
	/**
	 * Every member is static, so no instance is ever made.
	 */
	private SessionCreationRequestParam()
	{
	}

	/**
	 * 関数処理内容 : リクエストパラメータとして渡すTMAPの生成<br>
	 * 要求手段 : セッション生成時のパラメータの生成<br>
	 * 実現手段 : HOST,OSのアーキテクチャ,エージェントのIPアドレス,設定情報などを含むTMapを生成<br>
	 * @param domainId
	 *            short ドメインID
	 * @param instanceIdOrN1
	 *            short インスタンスID
	 * @param localAddress
	 *            String エージェントが展開されるホストのアドレスを付与した文字列
	 */
	public static TMAP create(short domainId, short instanceIdOrN1, String localAddress)
	{
		TMAP tmap = new TMAP();
		tmap.put("sid", new SHORT(domainId)); /* domain id */
		tmap.put("inst_id", new SHORT(instanceIdOrN1)); /* instance id */
		// The description is the VM name and the VM version joined by one space.
		tmap.put("desc", TypeConverter.toSTRING(SystemProperty.JAVA_VM_NAME + ' ' + SystemProperty.JAVA_VM_VERSION));
		tmap.put("language_type", new BYTE((byte) 1));
		tmap.put("arch", TypeConverter.toSTRING(SystemProperty.OS_ARCH));
		tmap.put("os", TypeConverter.toSTRING(SystemProperty.OS_NAME));
		// The processor count is narrowed to short by a cast.
		tmap.put("proc", new SHORT((short) JMXManagementFactory.getAvailableProcessors()));
		tmap.put("agentLocalIpAddress", TypeConverter.toSTRING(localAddress));
		tmap.put("instanceIdSource", TypeConverter.toSTRING(AgentProperty.AGENT_INSTANCE_ID_SOURCE_TEXT));
		tmap.put("version", TypeConverter.toSTRING(getVersion()));
		// Default values of the reported settings travel as a nested TMAP built by
		// getDefaultConfigMap.
		tmap.put("defaultConfigMap", getDefaultConfigMap());

		// The process ID is sent as its decimal text, not as a number.
		tmap.put("agentProcessKey", TypeConverter.toSTRING(Long.toString(SystemInfo.getProcessPID())));

		// When hostname_from_env is non-empty, its value is used as the name of an environment
		// variable whose content becomes the host name; otherwise the resolved host name is sent.
		if(!ConfigCache.getValue("hostname_from_env").isEmpty()) {
			// ホスト名を設定された環境変数より取得
			tmap.put("hostName", TypeConverter.toSTRING(SystemEnv.getSetting(ConfigCache.getValue("hostname_from_env"))));	
		} else {
			tmap.put("hostName", TypeConverter.toSTRING(HostName.getInstance().getHostName()));
		}
		// The pending error type is copied here, before it is reset at the end of this method.
		tmap.put("agentExplicitErrorCode", new SHORT(InternalResourceMonitor.getInstance().getErrorType()));
		
		// エージェント設定ファイルのパス情報を通知。
		try {
			// The absolute path is preferred; if building it throws, the raw configured file name
			// is sent instead, so confFilePath is always present.
			File confFile = new File(BaseConfigureUtils.getConfigFileName());
			 tmap.put("confFilePath", TypeConverter.toSTRING(confFile.getAbsolutePath()) );
		} catch(Exception e) {		// File取得できない場合のため例外処理
			tmap.put("confFilePath", TypeConverter.toSTRING(BaseConfigureUtils.getConfigFileName()) );
		}
		
		// k8sに関する付加情報
		if(isK8s()) {
			// Both kubernetes entries are added once either setting is non-empty, so one of them
			// may carry an empty string.
			tmap.put("k8sCluster", TypeConverter.toLONG_STRING( ConfigCache.getValue("kubernetes_cluster")));
			tmap.put("k8sNameSpace", TypeConverter.toLONG_STRING( ConfigCache.getValue("kubernetes_namespace")));
		}
		
		// The container ID and pod details are looked up independently of the kubernetes settings
		// and are sent whenever they are found.
		String containerId = SystemInfo.getContainerIdOrNull();
		if( containerId != null ) {
			Logger.info("I001" , "Container ID : " + containerId );
			tmap.put("k8sContainerId", TypeConverter.toLONG_STRING(containerId));
		}
		String[] podUidContainerName = SystemInfo.getPodUidContainerNameOrNull();
		// Only an array of exactly two elements is used, with element 0 as the pod UID and element
		// 1 as the container name; any other length leaves both entries out.
		if( podUidContainerName != null && podUidContainerName.length==2) {
			Logger.info("I001" , "Pod UID : " + podUidContainerName[0] );
			Logger.info("I001" , "Container Name : " + podUidContainerName[1] );
			tmap.put("k8sPodUid", TypeConverter.toLONG_STRING(podUidContainerName[0]));
			tmap.put("k8sContainerName", TypeConverter.toLONG_STRING(podUidContainerName[1]));
		}

		// collect_statistic_on_agent の設定を通知
		tmap.put( "collectStatistic", TypeConverter.toBOOL(ConfigCache.getBoolean("collect_statistic_on_agent")) );
		
		// The reset comes after the error type was copied into the map, so the next request
		// reports zero unless a new error is recorded in the meantime.
		InternalResourceMonitor.getInstance().setErrorType((short) 0); // reset
		
		return tmap;
	}

	private static String getVersion()
	{
		return AgentImplVersion.getInstance().getImplementationVersion();
	}
	
	// kubernetesオプションを利用しているかの判定
	private static boolean isK8s() {
		// This is false only when both kubernetes_cluster and kubernetes_namespace are empty.
		if(!ConfigCache.getValue("kubernetes_cluster").isEmpty() || !ConfigCache.getValue("kubernetes_namespace").isEmpty()) {
    		return true;
    	} else {
    		return false;
    	}		
	}

	/**
	 * 関数処理内容 : 事前設定されたinstance名をTMAPにセットする.<br>
	 * 要求手段 : 名称の事前設定<br>
	 * 実現手段 : TMAPに"inst_name"としてセットする.<br>
	 */
	static void supportPreConfiguredInstanceName(TMAP tmap, String preConfiguredInstanceName)
	{
		// The name is stored as a LONG_STRING under inst_name, replacing any entry already in the
		// map passed in.
		tmap.put("inst_name", new LONG_STRING(preConfiguredInstanceName));
	}

	private static TMAP getDefaultConfigMap()
	{
		TMAP configMap = new TMAP();
		// 除外対象以外の設定項目のデフォルト値を格納する
		for (int i = 0; i < AgentConfigDef.names.size(); i++) {
			// Names are visited in AgentConfigDef order, and each name found in
			// AgentConfigIgnoreDef is skipped.
			String name = AgentConfigDef.names.get(i);
			if (AgentConfigIgnoreDef.names.hasName(name)) continue;
			putValue(configMap, name, AgentConfigValueDef.names.get(name));
		}
		return configMap;
	}

	private static void putValue(TMAP configMap, String name, Object value)
	{
		// Every default becomes a string list. String[] and StringSet values pass through
		// ConfigLine as arrays, any other non-null value passes through ConfigLine as one object,
		// and null gives an empty list.
		if (value instanceof String[]) {
			configMap.put(name, TypeConverter.toSTRINGS(new ConfigLine(name, (String[]) value).getValues()));
		} else if (value instanceof StringSet) {
			configMap.put(name, TypeConverter.toSTRINGS(new ConfigLine(name, ((StringSet) value).toStrings()).getValues()));
		} else {
			configMap.put(name, (value == null) ? TypeConverter.toSTRINGS() : TypeConverter.toSTRINGS(new ConfigLine(name, value).getValues()));
		}
	}

	static String getInstanceNameOrEmpty()
	{
		// Returns the inst_name setting exactly as ConfigCache holds it.
		return ConfigCache.getValue("inst_name");
	}

	static void supportNetworkSecurityKey(TMAP paramMap)
	{
		AESBytesSerialization securitySerializer = AESBytesSerializerKeeper.getOrNull();
		// The key entry is added only when a serializer has been set up; otherwise the map stays
		// without networkSecurityKey.
		if (securitySerializer != null) {
			paramMap.put("networkSecurityKey", new LONG_STRING(securitySerializer.secureKey));
		}
	}
}
