/*
 * Registers a fixed set of pointcut objects under numeric keys stored as strings and hands them
 * out by key or by position. The constructor calls register, so every instance starts with 72
 * entries keyed 11 through 89, with gaps at 37, 38, 41, 42, 45, 70 and 86. Some entries are
 * PointCutFactory pairs of a type and a filter rather than dedicated classes. refresh targets one
 * key, while refreshAll walks every position. get has two overloads that look up different things,
 * and callers must keep them apart.
 */
package aries.control.pointcut;

import aries.control.IPointCut;
import aries.control.bci.filter.PublicFilter;
import aries.control.bci.filter.RmiAddAbstractSetGuidMethodFilter;
import aries.control.bci.filter.RmiReceiveGuidFilter;
import aries.control.bci.pointcut.AsyncServletPointCut;
import aries.control.bci.pointcut.AsyncServletRequestPointCut;
import aries.control.bci.pointcut.ClientIpParameterPointCut;
import aries.control.bci.pointcut.ClientIpReturnPointCut;
import aries.control.bci.pointcut.ConnectionPointCut;
import aries.control.bci.pointcut.ContextPointCut;
import aries.control.bci.pointcut.CustomMethodPointCut;
import aries.control.bci.pointcut.DbKindPointCut;
import aries.control.bci.pointcut.DeployWarPointCut;
import aries.control.bci.pointcut.ExternalCallNamingParameterPointCut;
import aries.control.bci.pointcut.ExternalCallNamingReturnPointCut;
import aries.control.bci.pointcut.ExternalCallPointCut;
import aries.control.bci.pointcut.HttpServletResponsePointCut;
import aries.control.bci.pointcut.HttpServletResponseStatusPointCut;
import aries.control.bci.pointcut.JdbcConnectionPointCut;
import aries.control.bci.pointcut.JdbcPointCutDispatcher;
import aries.control.bci.pointcut.LeakCheckerClosePointCut;
import aries.control.bci.pointcut.LeakCheckerOpenPointCut;
import aries.control.bci.pointcut.LettuceElderConnectPointCut;
import aries.control.bci.pointcut.LettuceElderPointCut;
import aries.control.bci.pointcut.LettucePointCut;
import aries.control.bci.pointcut.MethodParameterPointCut;
import aries.control.bci.pointcut.MethodPointCut;
import aries.control.bci.pointcut.MethodReturnPointCut;
import aries.control.bci.pointcut.MethodStackPointCut;
import aries.control.bci.pointcut.MongoDBConnectionPointCut;
import aries.control.bci.pointcut.MongoDBPointCut;
import aries.control.bci.pointcut.OpenTelemetrySpanPointCut;
import aries.control.bci.pointcut.OracleOSBPointCut;
import aries.control.bci.pointcut.PointCutFactory;
import aries.control.bci.pointcut.ProfileClosePointCut;
import aries.control.bci.pointcut.ReactiveCallableWrapperPointCut;
import aries.control.bci.pointcut.ReactiveRunnableWrapperPointCut;
import aries.control.bci.pointcut.ReactiveServicePointCut;
import aries.control.bci.pointcut.ReactiveSubscriberContextPointCut;
import aries.control.bci.pointcut.ReactiveWrapPointCut;
import aries.control.bci.pointcut.RedisOpenClosePointCut;
import aries.control.bci.pointcut.RedisPointCut;
import aries.control.bci.pointcut.RmiSendGuidPointCut;
import aries.control.bci.pointcut.RunnableEndPointCut;
import aries.control.bci.pointcut.RunnableInitPointCut;
import aries.control.bci.pointcut.RunnablePointCut;
import aries.control.bci.pointcut.RunnableStartPointCut;
import aries.control.bci.pointcut.SapPointCut;
import aries.control.bci.pointcut.ServiceAppendNamingParameterPointCut;
import aries.control.bci.pointcut.ServiceAppendNamingPointCut;
import aries.control.bci.pointcut.ServiceAppendNamingReturnPointCut;
import aries.control.bci.pointcut.ServiceGuidParameterPointCut;
import aries.control.bci.pointcut.ServiceGuidReturnPointCut;
import aries.control.bci.pointcut.ServiceGuidUrlConnectionPointCut;
import aries.control.bci.pointcut.ServiceNamingByFirstMethodPointCut;
import aries.control.bci.pointcut.ServiceNamingParameterPointCut;
import aries.control.bci.pointcut.ServiceNamingReturnPointCut;
import aries.control.bci.pointcut.ServicePointCut;
import aries.control.bci.pointcut.ServiceUserParameterPointCut;
import aries.control.bci.pointcut.ServiceUserReturnPointCut;
import aries.control.bci.pointcut.SetHeaderOfTopologyPointCut;
import aries.control.bci.pointcut.SpringBatchJobPointCut;
import aries.control.bci.pointcut.SpringBatchStepInitPointCut;
import aries.control.bci.pointcut.SpringBatchStepPointCut;
import aries.control.bci.pointcut.SpringRestClientPointCut;
import aries.control.bci.pointcut.SpringWebClientBeforePointCut;
import aries.control.bci.pointcut.SpringWebClientPointCut;
import aries.control.bci.pointcut.SpringWebClientStandaloneBeforePointCut;
import aries.control.bci.pointcut.SpringWebClientStandalonePointCut;
import aries.control.bci.pointcut.ThreadInterfaceInvokePointCut;
import aries.control.bci.pointcut.ThreadInterfacePointCut;
import aries.control.bci.pointcut.VendorWrapSuperPointCut;
import aries.control.bci.pointcut.XmlParserPointCut;
import aries.control.bci.type.AccessPublicType;
import aries.control.bci.type.RmiAddAbstractSetGuidMethodType;
import aries.control.bci.type.RmiReceiveGuidType;
import aries.util.HashedVector;

/**
 * 要求手段 : ポイントカットの登録と取得<br>
 * 実現手段 : 番号(文字列化したもの)をキーとしてポイントカットを保持する<br>
 * 概念説明 : ポイントカットの一部は種別とフィルタの組み合わせ(PointCutFactory)で構成される<br>
 * 関連事項 : IPointCut,PointCutFactory<br>
 */
public class PointCutResolver
{
	/**
	 * The table's keys are the String form of the numbers passed to putStringValueOf.
	 */
	private final HashedVector pointCuts;
	{
		pointCuts = new HashedVector(57, 1.0f);
	}

	public PointCutResolver()
	{
		// Registration runs for each instance, so two resolvers hold separate pointcut objects.
		register();
	}

	/**
	 * This overload reads the entry at a position, not the entry whose key is that number, so
	 * get(11) is not the entry registered as 11.
	 */
	public IPointCut get(int index) { return (IPointCut) pointCuts.get(index); }

	public IPointCut getStringValueOf(int index) {
		// The number is turned into its decimal text, e.g. 69 becomes "69", which matches how
		// register stores keys; use this method, not get(int), to look up by number.
		return get(String.valueOf(index));
	}

	public IPointCut get(Object key) {
		// register stores only String keys, so the key passed here must be a String such as "69".
		return (IPointCut) pointCuts.get(key);
	}

	public void putStringValueOf(int key, IPointCut pointCut) {
		// Every registration goes through here, so all stored keys are decimal strings.
		put(String.valueOf(key), pointCut);
	}

	private void put(Object key, IPointCut value) {
		// Only putStringValueOf calls this, which keeps every stored key a String.
		pointCuts.put(key, value);
	}

	public int size() {
		return pointCuts.size();
	}

	public boolean isEmpty() {
		return pointCuts.isEmpty();
	}

	/**
	 * 要求手段 : 指定番号のポイントカットを更新する。
	 * 特記事項 : 未登録の番号の場合は何もしない
	 *
	 * @param key
	 */
	public void refresh(int key) {
		// An unregistered number such as 37 yields null, and nothing is refreshed.
		IPointCut pointCut = getStringValueOf(key);
		if (pointCut != null) {
			pointCut.refresh();
		}
	}

	/**
	 * 要求手段 : 登録済みの全ポイントカットを一括でリフレッシュ
	 */
	public void refreshAll() {
		// The loop walks positions rather than keys, so each stored entry is refreshed once
		// whatever its number.
		for (int i = 0; i < pointCuts.size(); i++) {
			get(i).refresh();
		}
	}

	/**
	 * Keys are not registered in numeric order, so positions follow this sequence rather than the
	 * numbers; no key repeats within it.
	 */
	public void register() {
		// The first ten registrations use keys between 39 and 88 in no numeric order, starting
		// with 87 and then 77, 78 and 76.
		putStringValueOf(87, new ProfileClosePointCut());
		putStringValueOf(77, new LettuceElderConnectPointCut());
		putStringValueOf(78, new LettuceElderPointCut());
		putStringValueOf(76, new LettucePointCut());
		putStringValueOf(73, new RedisPointCut());
		putStringValueOf(74, new RedisOpenClosePointCut());
		putStringValueOf(88, new OpenTelemetrySpanPointCut());
		putStringValueOf(75, new DeployWarPointCut());
		putStringValueOf(40, new MongoDBConnectionPointCut());
		putStringValueOf(39, new MongoDBPointCut());

		// RMI
		putStringValueOf(83, new PointCutFactory(RmiAddAbstractSetGuidMethodType.TYPE  , new RmiAddAbstractSetGuidMethodFilter()));
		// Like key 83 above, key 85 pairs a type with a filter instead of using a dedicated
		// pointcut class; 84 is a dedicated class.
		putStringValueOf(85, new PointCutFactory(RmiReceiveGuidType.TYPE  , new RmiReceiveGuidFilter()));
		putStringValueOf(84, new RmiSendGuidPointCut());

		// XML parser
		putStringValueOf(82, XmlParserPointCut.newSaxParser());
		// Both XML parser entries come from static factory methods on one class and give two
		// separate pointcuts under keys 82 and 81.
		putStringValueOf(81, XmlParserPointCut.newDocumentBuilder());
		// カスタムメソッド
		putStringValueOf(36, new CustomMethodPointCut());
		// publicメソッド
		putStringValueOf(67, new PointCutFactory(AccessPublicType.TYPE, new PublicFilter()));
		// メソッドスタック収集
		putStringValueOf(32, new MethodStackPointCut());
		// jdbc
		putStringValueOf(69, new JdbcPointCutDispatcher());
		// Keys 69, 71, 68, 80 and 72 form the JDBC group, with 69 holding a
		// JdbcPointCutDispatcher.
		putStringValueOf(71, new ConnectionPointCut());
		putStringValueOf(68, new JdbcConnectionPointCut());
		putStringValueOf(80, new VendorWrapSuperPointCut());
		putStringValueOf(72, new ContextPointCut());
		// db種類判定
		putStringValueOf(79, new DbKindPointCut());
        // メソッドの引数・戻り値
		putStringValueOf(12, new MethodParameterPointCut());
		// Parameter and return variants take neighbouring keys: 12 for parameters and 13 for
		// return values, with 11 for the method level on the next registration.
		putStringValueOf(13, new MethodReturnPointCut());
		// メソッドレベル
		putStringValueOf(11, new MethodPointCut());
		// サービス名付加
		putStringValueOf(34, new ServiceAppendNamingParameterPointCut());
		// The naming groups follow the order parameter, return, then the plain pointcut, as 34,
		// 35, 33 here and 30, 31, 29 below.
		putStringValueOf(35, new ServiceAppendNamingReturnPointCut());
		putStringValueOf(33, new ServiceAppendNamingPointCut());
		// 外部呼び出し
		putStringValueOf(30, new ExternalCallNamingParameterPointCut());
		putStringValueOf(31, new ExternalCallNamingReturnPointCut());
		putStringValueOf(29, new ExternalCallPointCut());
		// トポロジーヘッダ設定
		putStringValueOf(89, new SetHeaderOfTopologyPointCut());
		// sap
		putStringValueOf(28, new SapPointCut());
		// サービス名付け
		putStringValueOf(24, new ServiceNamingParameterPointCut());
		// The third entry in this group, key 23, is ServiceNamingByFirstMethodPointCut rather than
		// a plain variant.
		putStringValueOf(25, new ServiceNamingReturnPointCut());
		putStringValueOf(23, new ServiceNamingByFirstMethodPointCut());
		// httpServlet
		putStringValueOf(21, new HttpServletResponsePointCut());
		// Keys 21 and 22 both concern the servlet response, one for the response itself and one
		// for its status.
		putStringValueOf(22, new HttpServletResponseStatusPointCut());
		// クライアントIP
		putStringValueOf(26, new ClientIpParameterPointCut());
		putStringValueOf(27, new ClientIpReturnPointCut());
		// スレッド
		putStringValueOf(43, new ThreadInterfacePointCut());
		// Keys 43 and 44 pair the thread interface pointcut with its invoke counterpart.
		putStringValueOf(44, new ThreadInterfaceInvokePointCut());

		// springbatch
		putStringValueOf(61, new SpringBatchStepPointCut());
		putStringValueOf(62, new SpringBatchStepInitPointCut());
		// The Spring Batch keys run 61, 62, 63 in step, step-init, job order.
		putStringValueOf(63, new SpringBatchJobPointCut());
		// servlet3
		putStringValueOf(46, new AsyncServletPointCut());
		putStringValueOf(47, new AsyncServletRequestPointCut());
		// reactive
		putStringValueOf(48, new ReactiveServicePointCut());
		// The reactive keys are 48 and 53, followed by 58 to 60; the Runnable group takes 49 to 52
		// and the WebClient group takes 54 to 57.
		putStringValueOf(53, new ReactiveSubscriberContextPointCut());
		putStringValueOf(58, new ReactiveWrapPointCut());
		putStringValueOf(59, new ReactiveCallableWrapperPointCut());
		putStringValueOf(60, new ReactiveRunnableWrapperPointCut());

		// ランナブル
		putStringValueOf(49, new RunnablePointCut());
		putStringValueOf(50, new RunnableStartPointCut());
		putStringValueOf(51, new RunnableEndPointCut());
		// The Runnable keys 49 to 52 cover the runnable itself, then start, end and init.
		putStringValueOf(52, new RunnableInitPointCut());
		// springWebClient
		putStringValueOf(54, new SpringWebClientPointCut());
		putStringValueOf(55, new SpringWebClientBeforePointCut());
		putStringValueOf(56, new SpringWebClientStandalonePointCut());
		// The WebClient keys 54 to 57 alternate main and before variants, first plain and then
		// standalone.
		putStringValueOf(57, new SpringWebClientStandaloneBeforePointCut());
		// SpringRestClient
		putStringValueOf(64, new SpringRestClientPointCut());

		// LeakChecker
		putStringValueOf(65, new LeakCheckerOpenPointCut());
		// Keys 65 and 66 pair the open and close sides of the leak checker.
		putStringValueOf(66, new LeakCheckerClosePointCut());
		
		// サービスGUID・ユーザー
		putStringValueOf(16, new ServiceGuidUrlConnectionPointCut());
		// The service GUID keys are registered in reverse, 16, 15, 14, and then the user keys 17
		// and 18 and the service key 19 follow; registration order, not key order, sets their
		// positions.
		putStringValueOf(15, new ServiceGuidParameterPointCut());
		putStringValueOf(14, new ServiceGuidReturnPointCut());
		putStringValueOf(17, new ServiceUserParameterPointCut());
		putStringValueOf(18, new ServiceUserReturnPointCut());
		// Key 19 is followed only by key 20, the last registration, which therefore takes the
		// final position.
		putStringValueOf(19, new ServicePointCut());
		// Oracle OSB
		putStringValueOf(20, new OracleOSBPointCut());
	}
}
