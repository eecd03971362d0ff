/*
 * Holds the HTTP logic shared by the HTTP client and URL connection tracers, set up with a keyword
 * and an info label. The keyword prefixes the renamed call name and the error text, and the info
 * label heads the profile message. renameExternalCallAndErrorCheck renames the call from the
 * target URI, raises an error for 4xx and 5xx statuses and adds a profile line.
 * setOutgoingRemoteCall fills the outgoing remote call info from correlation header values or,
 * failing that, from the target address alone.
 */
package aries.runtime.tracer.externalcall;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.tracer.AgentText;
import aries.lang.profile.IpPort;
import aries.lang.profile.OutgoingRemoteCallInfoStatus;
import aries.lang.profile.PiExternalCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ProfileUtil;
import aries.util.HashUtil;

import java.net.URI;
import java.util.Optional;

public abstract class HttpExternalCall {
    public static final String TYPE = "type";
    /**
     * Prefixed to the external call name and to the error text, for example "HTTP_CLIENT " plus
     * 404.
     */
    private final String keyword;
    /**
     * Label at the start of the profile message written by renameExternalCallAndErrorCheck.
     */
    private final String info;

    protected HttpExternalCall(String keyword, String info) {
        this.keyword = keyword;
        this.info = info;
    }

    /**
     * Records only the target address; the correlation key, domain id and agent id are zero
     * because no headers are known at this point.
     */
    public void updateActiveObjectOutgoingRemoteCallInfoStatus(ActiveObject activeObject, String host, int port) {
        activeObject.outgoingRemoteCallInfoStatusOrNull =
                OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                        activeObject.externalCallType,
                        0L,
                        (short) 0,
                        0,
                        new IpPort(host, port)
                );
    }

    public Optional<String> createAndGetExternalCallName(Optional<URI> url, String keyword) {
        if (!url.isPresent()) {
            return Optional.empty();
        }

        URI uri = url.get();
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme())
                .append("://")
                .append(uri.getHost());
        // URI.getPort returns -1 when the URI has no port, so the ":port" part is left out.
        if (uri.getPort() > 0) {
            sb.append(":").append(uri.getPort());
        }
        String result = keyword + "(url=" + sb + ")";

        return Optional.of(result);
    }

    /**
     * Leaves the existing call name and naming hash unchanged when no URI is available.
     */
    public void renameExternalCallAndErrorCheck(Optional<URI> requestUriOptional,
                                                PiExternalCall piExternalCall,
                                                int statusCode,
                                                ActiveObject activeObject) {
        Optional<String> newExternalCallNameOptional =
                createAndGetExternalCallName(requestUriOptional, keyword);
        // The naming hash is recomputed and registered with AgentText so the new name can be
        // looked up by its hash.
        newExternalCallNameOptional.ifPresent(externalCallName -> {
            activeObject.externalCallName = externalCallName;
            piExternalCall.namingHash = HashUtil.hash(activeObject.externalCallName);
            AgentText.addExternalCallName(piExternalCall.namingHash, activeObject.externalCallName);
        });

        // Status 503 with keyword "HTTP_CLIENT " raises event 1014 with the text "HTTP_CLIENT
        // 503"; the config flag is passed to the raiser to choose the event or profile path.
        if (isError(statusCode)) {
            ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject,
                    (short) 1014,
                    keyword + statusCode,
                    ConfigCache.getBoolean("enable_externalcall_exception_event"));
            piExternalCall.errTextKey = 1;
        }

        // Written for every call, error or not, with "Unknown" when no URI was found.
        String message = String.format("%s (url=%s, statusCode=%d)",
                info,
                requestUriOptional.isPresent() ? requestUriOptional.get().toString() : "Unknown",
                statusCode
        );
        ProfileUtil.addProfile(message);
    }

    /**
     * An unparsable status is logged at debug level and counted as no error.
     */
    public boolean isError(String statusCode) {
        try {
            return isError(Integer.parseInt(statusCode));
        } catch (Exception e) {
            Logger.debug("I001", e.getMessage());
            //외부 호출 에러 체크도 중요하지만, 상태 코드를 얻지 못했다고 에러 처리하지 않는다.
            return false;
        }
    }

    /**
     * True for 400 through 599 inclusive; 0 and 3xx give false.
     */
    public boolean isError(int statusCode) {
        return 399 < statusCode && statusCode < 600;
    }

    /**
     * All three strings must be non-null because isEmpty is called on them. When none of the
     * branches apply, outgoingRemoteCallInfo keeps its earlier value.
     */
    protected void setOutgoingRemoteCall(PiExternalCall piExternalCall,
                                         byte externalCallTypeHttpOrHttps,
                                         IpPort addressPortOrNull,
                                         String outgoingCrossAppCorrelationKey,
                                         String targetDomainId,
                                         String targetAgentId) {

        // The three values are parsed as long, short and int, so a non-numeric header value throws
        // NumberFormatException to the caller.
        if (!outgoingCrossAppCorrelationKey.isEmpty() &&
                !targetDomainId.isEmpty() &&
                !targetAgentId.isEmpty()) {

            piExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                    externalCallTypeHttpOrHttps,
                    Long.parseLong(outgoingCrossAppCorrelationKey),
                    Short.parseShort(targetDomainId),
                    Integer.parseInt(targetAgentId),
                    addressPortOrNull
            );
        } else if (addressPortOrNull != null) {
            piExternalCall.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible(
                    externalCallTypeHttpOrHttps,
                    0L,
                    (short) 0,
                    0,
                    addressPortOrNull
            );
        }
    }
}
