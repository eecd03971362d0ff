/*
 * Records OSB pipeline entry and exit on the current ActiveObject, calling context methods through
 * reflection. start() shares a transaction GUID through a message-context variable named by
 * guid_http_header_key: it writes the agent's GUID when the variable is empty and adopts the
 * incoming one otherwise. Both start() and end() then add a text step with the service, node,
 * pipeline, stage and operation, rename the service the first time, and raise an event when a
 * fault variable is present. Reflection errors become a profile step or a null value and never
 * propagate.
 */
package aries.runtime.tracer.impl;

import aries.base.profile.IProfileOSB;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;
import aries.util.HashUtil;

import java.lang.reflect.Method;

/**
 * OSB실행과 관련된 프로파일링과 이벤트처리 중 호출되는 메쏘드 정의
 *
 */
public class ProfileOSBImpl implements IProfileOSB {
    private static final ActiveObjectMeter activeMeter = ActiveObjectMeter.getInstance();

    /**
     * OSB 서비스 시작시 호출되는 메쏘드 OSB의 경우 OSB Header안에 있는 guid값을  XLog의 GUID로 사용함
     *
     * @param rc context
     * @param mc message context
     */
    public void start(Object rc, Object mc) {
        try {
            ActiveObject activeObject = activeMeter.getOrNull();
            if (activeObject == null) return;
            if (rc == null || mc == null) return;

            Method getMethod = mc.getClass().getMethod("getVariableValue", String.class);
            Method setMethod = mc.getClass().getMethod("setVariableValue", String.class, Object.class);
            Object guid = getMethod.invoke(mc,
                    aries.base.config.ConfigCache.getValue("guid_http_header_key"));
            // An empty variable receives this transaction's GUID; a present one replaces the
            // agent's GUID, cut by guidMaxLength, and is logged as "RECV GUID=".
            if (guid == null) {
                setMethod.invoke(mc, aries.base.config.ConfigCache.getValue("guid_http_header_key"),
                        activeObject.guid);
            } else {
                activeObject.guid = aries.runtime.tracer.ConstraintOptions.guidMaxLength(guid.toString());
                aries.runtime.tracer.ProfileUtil.addProfile(activeObject, "RECV GUID=" + activeObject.guid);
            }
            addProfile(mc, rc, getMethod, "ESB:S:", activeObject);
        } catch (Throwable thr) {
            aries.runtime.tracer.ProfileUtil.addProfile(thr.toString());
        }
    }

    /**
     * OSB 서비스 종료시 호출되는 메쏘드
     *
     * @param rc context
     * @param mc message context
     */
    public void end(Object rc, Object mc) {
        try {
            ActiveObject activeObject = activeMeter.getOrNull();
            if (activeObject == null) return;
            if (rc == null || mc == null) return;

            Method getMethod = mc.getClass().getMethod("getVariableValue", String.class);
            addProfile(mc, rc, getMethod, "ALSB:E:", activeObject);
        } catch (Throwable thr) {
            aries.runtime.tracer.ProfileUtil.addProfile(thr.toString());
        }
    }

    /**
     * Each missing value comes back as null from getValue; serviceName is built with "" + value,
     * so it reads "null" when the service reference is unavailable.
     */
    private void addProfile(Object mc, Object rc, Method method, String typeString, ActiveObject activeObject) {
        Object fault = getValue(mc, method, "fault");
        Object operation = getValue(mc, method, "operation");
        Object node = getValue(rc, "getNodeName");
        Object pipeName = getValue(rc, "getPipelineName");
        Object stageName = getValue(rc, "getStageName");
        Object serviceName = "" + getValue(rc, "getServiceRef");
        // Runs only while the name does not start with "SO", and the new name starts with "SOA:"
        // or "SOB:", so the rename happens once. For example, a reference "ProxyService
        // Billing/Orders" becomes "SOA:Billing/Orders", or "SOB:" when the old name contains
        // "Message".
        if (activeObject.serviceName != null && !activeObject.serviceName.startsWith("SO")) {
            String nm = serviceName.toString().trim();
            int x = nm.indexOf(" ");
            if (activeObject.serviceName.contains("Message")) {
                activeObject.serviceName = "SOB:" + (x > 0 ? nm.substring(x + 1) : nm);
            } else {
                activeObject.serviceName = "SOA:" + (x > 0 ? nm.substring(x + 1) : nm);
            }
            activeObject.serviceHash = HashUtil.hash(activeObject.serviceName);
            activeObject.serviceNameChanged = true;
        }

        StringBuilder sb = new StringBuilder(typeString);
        sb.append(serviceName);
        if (node != null) sb.append(" ,node=").append(node);
        if (pipeName != null) sb.append(" ,pipe=").append(pipeName);
        if (stageName != null) sb.append(" ,stage=").append(stageName);
        if (operation != null) sb.append(" ,operation=").append(operation);
        // Only the presence of a fault is shown in the step; its text goes into event 1001.
        if (fault != null) sb.append(" ,fault=true");
        ProfileUtil.addProfile(activeObject, sb.toString());
        if (fault != null) {
            aries.runtime.tracer.ActiveObjectErrorRaiser.raiseEventOrProfileWhenOccur(activeObject, (short) 1001,
                    fault.toString(), aries.base.config.ConfigCache.getBoolean("enable_service_exception_event"), false);
        }
    }

    /**
     * Calls a one-argument getter such as getVariableValue("fault"); any failure gives null.
     */
    private Object getValue(Object object, Method method, String parameter) {
        try {
            return method.invoke(object, parameter);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Calls a no-argument method by name; a null object or any failure gives null.
     */
    private Object getValue(Object object, String callName) {
        if (object == null) return null;
        try {
            Method method = object.getClass().getMethod(callName);
            return method.invoke(object);
        } catch (Throwable throwable) {
            return null;
        }
    }
}
