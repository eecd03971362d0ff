/*
 * Instruments calls to outside systems by weaving ExternalCallType patches into selected methods.
 * The covered systems are the CICS gateway, Tuxedo, Tmax, SAP JCo and several HTTP clients. The
 * constructor records a built-in map from client class names to RemoteCallTypeDef kinds and then
 * calls refresh. refresh rebuilds the class, superclass, interface and pattern selectors from
 * configuration, adds the reserved methods, merges the configured type mappings and refreshes both
 * filters. At transform time perform admits a class through either filter, gets a method selector
 * for it, and lets the PatchExecutor patch each method that passes a per-method validation
 * callback.
 */
package aries.control.bci.pointcut;

import aries.base.bci.AsmCommon;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.control.bci.AsmPointCutUtility;
import aries.control.bci.CommonPointCutUtil;
import aries.control.bci.PatchExecutor;
import aries.control.bci.filter.EJB3Filter;
import aries.control.bci.filter.ExternalCallPointCutFilter;
import aries.control.bci.type.ExternalCallType;
import aries.control.pointcut.ClassPatternSelector;
import aries.control.pointcut.ClassSelector;
import aries.control.pointcut.MethodSelector;
import aries.control.pointcut.PointCutValidator;
import aries.core.RemoteCallTypeDef;
import aries.org.objectweb.asm.extend.ClassWrapper;
import aries.util.StringUtils;

/**
 * 외부 호출 모니터링 
 * 
 */
public class ExternalCallPointCut extends AbstractPointCut {

    /**
     * Receives the current class and superclass selectors on every reserve call, so its
     * registrations go into the selectors built by the latest refresh.
     */
    private final ReservedHttpExternalCall reservedHttpExternalCall;
    /**
     * Second filter consulted in perform; a class is admitted when either this filter or the main
     * filter allows it.
     */
    private final EJB3Filter ejb3Filter;
    
    public ExternalCallPointCut() {
        this.patchExecutor = new PatchExecutor(this.getClass(), ExternalCallType.TYPE);
        this.filter = new ExternalCallPointCutFilter();
        this.ejb3Filter = new EJB3Filter();
        this.reservedHttpExternalCall = new ReservedHttpExternalCall();
        
        // initialize ends by calling refresh, so selectors and filters exist before the first
        // perform.
        initialize();
    }
    
    private void initialize() {
        // Built-in mappings are put once per instance, before refresh; entries from
        // profile_externalcall_type are added afterwards by putExternalCallType.
        AsmCommon.putExternalCallType("com.ibm.ctg.client.JavaGateway", RemoteCallTypeDef.CICS);
        AsmCommon.putExternalCallType("weblogic.wtc.gwt.TuxedoConnection", RemoteCallTypeDef.TPCALL);
        AsmCommon.putExternalCallType("tmax.webt.WebtRemoteService", RemoteCallTypeDef.TPCALL); 

        AsmCommon.putExternalCallType("org.apache.http.impl.client.CloseableHttpClient", RemoteCallTypeDef.HTTP);     // apache
        AsmCommon.putExternalCallType("sun.net.www.http.HttpClient", RemoteCallTypeDef.HTTP);                        // jdk http
        AsmCommon.putExternalCallType("sun.net.www.protocol.https.HttpsClient", RemoteCallTypeDef.HTTP);             // jdk https
        
        AsmCommon.putExternalCallType("com.sap.conn.jco.rt.AbapFunction", RemoteCallTypeDef.SAP);
        
        AsmCommon.putExternalCallType("jdk.internal.net.http.HttpClientImpl", RemoteCallTypeDef.HTTP);  // jdk http client
        // RealCall is mapped under both package names so a class found at either location is
        // recognized as HTTP.
        AsmCommon.putExternalCallType("okhttp3.RealCall", RemoteCallTypeDef.HTTP);   // OkHttp
        AsmCommon.putExternalCallType("okhttp3.internal.connection.RealCall", RemoteCallTypeDef.HTTP);   // OkHttp
        // A nested class is named in binary form, with '$' between outer and inner class.
        AsmCommon.putExternalCallType("org.springframework.web.client.DefaultRestClient$DefaultRequestBodyUriSpec", RemoteCallTypeDef.HTTP);    // spring rest client
        
        refresh();
    }
    
    /**
     * Adds built-in targets to the selectors that refresh has just created; run before them, the
     * additions would land in selectors that refresh then replaces.
     */
    private void reserve() {
        this.reservedHttpExternalCall.register(classSelector, superSelector);
        
        // Methods are given as name plus JVM descriptor. The CTG, Tuxedo, Jolt and Tmax targets
        // are added only when enable_reserved_externalcall is true.
        if(ConfigCache.getBoolean("enable_reserved_externalcall")) {
            // CTG External
            addClass("com.ibm.ctg.client.JavaGateway"
                    , "flow(Lcom/ibm/ctg/client/GatewayRequest;)I");

            // Tuxedo External
            addClass("weblogic.wtc.gwt.TuxedoConnection"
                    , "tpcall(Ljava/lang/String;Lweblogic/wtc/jatmi/TypedBuffer;I)Lweblogic/wtc/jatmi/Reply;");
            addClass("bea.jolt.pool.SessionPool"
                    , "call(Ljava/lang/String;Lbea/jolt/pool/DataSet;Lbea/jolt/pool/Transaction;)Lbea/jolt/pool/Result;");
            addClass("tmax.webt.WebtRemoteService"
                    , "tpcall(Ljava/lang/String;Ltmax/webt/WebtBuffer;Ltmax/webt/WebtAttribute;)Ltmax/webt/WebtBuffer;");
        }

        // Each execute overload is listed separately because selection matches the full
        // descriptor.
        if(ConfigCache.getBoolean("enable_sap")) {
            addClass("com.sap.conn.jco.rt.AbapFunction", "execute(Lcom/sap/conn/jco/JCoDestination;)V");
            addClass("com.sap.conn.jco.rt.AbapFunction", "execute(Lcom/sap/conn/jco/JCoDestination;Ljava/lang/String;)V");
            addClass("com.sap.conn.jco.rt.AbapFunction", "execute(Lcom/sap/conn/jco/JCoDestination;Ljava/lang/String;Ljava/lang/String;)V");
        }
    }

    /**
     * Writes into the current classSelector, so it only makes sense after refresh has assigned
     * one.
     */
    private void addClass(String className, String fullDescription) {
        classSelector.add(className, fullDescription);
    }

    @Override
    public void refresh() {
        // Every refresh builds fresh selectors from configuration, which drops earlier reserved
        // entries; reserve re-adds them right after.
        this.classSelector = ClassSelector.create(ConfigCache.getValues("profile_externalcall_class"));
        this.superSelector = ClassSelector.create(ConfigCache.getValues("profile_externalcall_super"));
        this.interfaceSelector = ClassSelector.create(ConfigCache.getValues("profile_externalcall_interface"));
        this.classPatternSelector = ClassPatternSelector.create(ConfigCache.getValues("profile_externalcall_pattern"));
        // These access rules are later passed to PointCutValidator in the patch callback.
        this.access = CommonPointCutUtil.makeAccess(ConfigCache.getValues("profile_externalcall_access"));
        
        reserve();
        
        putExternalCallType();
        
        this.filter.refresh();
        this.ejb3Filter.refresh();
    }

    /**
     * Each configured entry holds a class name and a type name, split on space, colon, semicolon
     * or dash. For example, "a.B TYPE" gives ["a.B", "TYPE"], and "TYPE" is looked up in
     * RemoteCallTypeDef.names. Tokens beyond the second are ignored.
     */
    private void putExternalCallType() {
        String[] types = ConfigCache.getValues("profile_externalcall_type");
        // A null array from configuration means the loop body never runs.
        for(int i=0; types!=null && i<types.length; i++) {
            try {
                String[] strings = StringUtils.token(types[i], " :;-");
                if(strings.length >= 2) {
                    // The key is narrowed to a byte, and 0 counts as no match, so an unknown type
                    // name adds nothing.
                    byte typeId = (byte)RemoteCallTypeDef.names.getKey(strings[1]);
                    if(typeId != 0) {
                        AsmCommon.putExternalCallType(strings[0], typeId);
                    }
                }
            } catch (Exception e) {
                // A failure on one entry is logged and the loop moves on to the next entry.
                Logger.info("I001", e);
            }
        }
    }

    @Override
    public boolean perform(ClassLoader loader, Class<?> classBeingRedefined, byte[] classfileBuffer, ClassWrapper cw) {
        // The class is skipped only when both filters reject it.
        if(!this.ejb3Filter.allow(cw) && !filter().allow(cw)) {
            return false;
        }
        
        // A null selector means no method of this class is configured for instrumentation.
        MethodSelector selector = getSelector(cw);
        if(selector == null){
            return false;
        }
        
        return patch(cw, selector);
    }

    private boolean patch(ClassWrapper cw, MethodSelector selector) {
        return this.patchExecutor.patch(cw
                , selector
                , (m,c,s)->{
                    // Runs once per method. A method is patched only if it passes
                    // PointCutValidator with the main filter and the access rules, and also
                    // matches the selector.
                    if(!PointCutValidator.validation(filter(), c.getClassName(), m, this.access)
                            || !AsmPointCutUtility.isMethodOk(m, s)) {
                        return false;
                    }
                    return true;
                });
    }
}
