package aries.def;

/**
 * 에이전트 세션 생성 시 제공되는 파라미터 키 정의
 */
public class SessionCreationParamKeyDef {
    /**
     * DOMAIN ID
     */
    public final static String DOMAIN_ID = "sid";
    /**
     * Instance ID
     */
    public final static String INSTANCE_ID = "inst_id";
    /**
     * Instance Name or Empty
     */
    public final static String INSTANCE_NAME_OR_EMPTY = "inst_name";
    /**
     * Language Type
     */
    public final static String LANGUAGE_TYPE = "language_type";
    /**
     * VM Process Information
     */
    public final static String PROCESS_INFO = "name";
    /**
     * Platform Description
     */
    public final static String PLATFORM_DESCRIPTION = "desc";
    /**
     * Architecture
     */
    public final static String ARCHITECTURE = "arch";
    /**
     * OS Description
     */
    public final static String OS_DESCRIPTION = "os";
    /**
     * Core Number
     */
    public final static String CORE_NUMBER = "proc";
    /**
     * Agent version
     */
    public final static String VERSION = "version";
    /**
     * Default configuration settings
     */
    public final static String DEFAULT_CONFIG_MAP = "defaultConfigMap";
    /**
     * Configuration file path
     */
    public final static String CONF_FILE_PATH = "confFilePath";
    /**
     * Host name
     */
    public final static String HOST_NAME = "hostName";
    /**
     * Agent process key
     */
    public final static String AGENT_PROCESS_KEY = "agentProcessKey";
    /**
     * Local IP address
     */
    public final static String AGENT_LOCAL_IP_ADDRESS = "agentLocalIpAddress";
    /**
     * Instance ID source or empty
     */
    public final static String INSTANCE_ID_SOURCE_OR_EMPTY = "instanceIdSource";
    /**
     * Agent's explicit error code
     */
    public final static String AGENT_EXPLICIT_ERROR_CODE = "agentExplicitErrorCode";
    /**
     * Network Security Key
     */
    public final static String NETWORK_SECURITY_KEY = "networkSecurityKey";

    /**
     * Kubernetes Cluster name
     */
    public final static String K8S_CLUSTER = "k8sCluster";
    /**
     * Kubernetes Namespace name
     */
    public final static String K8S_NAMESPACE = "k8sNameSpace";
    /**
     * Kubernetes Container ID
     */
    public final static String K8S_CONTAINER_ID_OR_EMPTY = "k8sContainerId";
    /**
     * Kubernetes Pod UID
     */
    public final static String K8S_POD_UID_OR_EMPTY = "k8sPodUid";
    /**
     * Kubernetes Container name
     */
    public final static String K8S_CONTAINER_NAME_OR_EMPTY = "k8sContainerName";
    /**
     * whether to collect Statistic
     */
    public final static String COLLECT_STATISTIC = "collectStatistic";

	/**
	 * These keys mirror AgentSessionCreationParamKeyDef string for string. A key changed in only
	 * one class would no longer match the other.
	 */
	private SessionCreationParamKeyDef() {
	}
}
