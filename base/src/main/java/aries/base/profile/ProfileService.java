/*
 * Forwards service-level profiling calls to one replaceable IProfileService: two start and two end
 * forms, a reject check, typed return lookups (rboolean, rint, rObject), guid, user and client IP
 * taken from parameters or return values, sending a guid over HTTP, and leak-checker open and
 * close. Only the two start methods consult StrictAssociateBaseConfigValue.enable(); with it off
 * they return null without calling the delegate, while every other method forwards
 * unconditionally. The constants pair method names with JVM descriptors for parameter and return
 * types.
 */
package aries.base.profile;

import aries.base.Parameter;
import aries.base.StrictAssociateBaseConfigValue;

public class ProfileService {
    public static final String START_METHOD = "start";
    /**
     * Descriptor of start(int, String, Object, Object) returning Object, the overload taking
     * request and response objects.
     */
    public static final String START_SIGNATURE_HTTP_WITH_METHOD = "(ILjava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    public static final String END_METHOD = "end";
    public static final String END_SIGNATURE_HTTP = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

    /**
     * Descriptor of the five-argument start: an origin hash and descriptor, then a hash, a
     * descriptor and a Parameter.
     */
    public static final String START_SIGNATURE_NON_HTTP = "(ILjava/lang/String;ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    public static final String START_SIGNATURE_METHOD = "(ILjava/lang/String;Laries/base/Parameter;)Ljava/lang/Object;";
    public static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

    public static final String REJECT_METHOD = "reject";
    public static final String REJECT_SIGNATURE = "(Ljava/lang/Object;)Z";
    /**
     * These names differ from the delegate methods they reach: rboolean calls returnBoolean, rint
     * calls returnInt and rObject calls returnObject.
     */
    public static final String RETURN_BOOLEAN_METHOD = "rboolean";
    public static final String RETURN_BOOLEAN_SIGNATURE = "(Ljava/lang/Object;)Z";
    public static final String RETURN_INT_METHOD = "rint";
    public static final String RETURN_INT_SIGNATURE = "(Ljava/lang/Object;)I";
    public static final String RETURN_OBJECT = "rObject";
    public static final String RETURN_OBJECT_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * ByParameter descriptors read int, String, Parameter; ByReturn descriptors read String,
     * Object, int, matching the public methods, which take the hash last.
     */
    public static final String GUID_BY_PARAMETER = "setGuidByParameter";
    public static final String GUID_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";
    public static final String GUID_BY_RETURN = "setGuidByReturn";
    public static final String GUID_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";

    public static final String USERID_BY_PARAMETER = "setUserByParameter";
    public static final String USERID_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";
    public static final String USERID_BY_RETURN = "setUserByReturn";
    public static final String USERID_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";

    public static final String CLIENT_IP_BY_PARAMETER = "setClientIpByParameter";
    public static final String CLIENT_IP_BY_PARAMETER_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";
    public static final String CLIENT_IP_BY_RETURN = "setClientIpByReturn";
    public static final String CLIENT_IP_BY_RETURN_SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;I)V";

    public static final String GUID_BY_HTTP = "sendGuidByHttp";
    public static final String GUID_BY_HTTP_SIGNATURE = "(ILjava/lang/String;Laries/base/Parameter;)V";

    public static final String LEAK_CHECKER_OPEN = "leakCheckerOpen";
    public static final String LEAK_CHECKER_OPEN_SIGNATURE = "(Ljava/lang/String;I)V";
    public static final String LEAK_CHECKER_CLOSE = "leakCheckerClose";
    public static final String LEAK_CHECKER_CLOSE_SIGNATURE = "(Ljava/lang/String;I)V";

    /**
     * Starts as an anonymous IProfileService with no overrides, so calls run the interface
     * defaults until set installs another.
     */
    private static IProfileService profile = new IProfileService() {};

    private ProfileService() {
    }

    /**
     * A null argument is ignored and the current delegate is kept.
     */
    public static void set(IProfileService impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    /**
     * When StrictAssociateBaseConfigValue.enable() is false the delegate is not called and null is
     * returned; end below has no such check, so the delegate's end runs even then with whatever
     * stat the caller passes.
     */
    public static Object start(int hash, String fullDescriptor, Object request, Object response) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(hash, fullDescriptor, request, response);
        }
        return null;
    }

    public static void end(Object stat, Throwable throwable) {
        profile.end(stat, throwable);
    }

    /**
     * Same gate as the request and response start; all five arguments reach the delegate unchanged
     * and in order.
     */
    public static Object start(int originHash, String originFullDescriptor, int hash, String fullDescriptor, Parameter parameter) {
        if (StrictAssociateBaseConfigValue.enable()) {
            return profile.start(originHash, originFullDescriptor, hash, fullDescriptor, parameter);
        }
        return null;
    }

    public static void end(Object rtn, Object stat, Throwable throwable) {
        profile.end(rtn, stat, throwable);
    }

    /**
     * Returns the delegate's answer directly; no gate applies here or in the return lookups below.
     */
    public static boolean reject(Object stat) {
        return profile.reject(stat);
    }

    public static boolean rboolean(Object stat) {
        return profile.returnBoolean(stat);
    }

    public static int rint(Object stat) {
        return profile.returnInt(stat);
    }

    public static Object rObject(Object stat) {
        return profile.returnObject(stat);
    }

    public static void setGuidByParameter(int hash, String fullDescriptor, Parameter parameter) {
        profile.setGuidByParameter(hash, fullDescriptor, parameter);
    }

    /**
     * The public order is descriptor, value, hash, but the delegate takes hash, descriptor, value,
     * so this wrapper reorders them: setGuidByReturn(d, v, 7) calls profile.setGuidByReturn(7, d,
     * v). The ByReturn descriptor must keep the hash last to match this public form.
     */
    public static void setGuidByReturn(String fullDescriptor, Object returnValue, int hash) {
        profile.setGuidByReturn(hash, fullDescriptor, returnValue);
    }

    public static void setUserByParameter(int hash, String fullDescriptor, Parameter parameter) {
        profile.setUserByParameter(hash, fullDescriptor, parameter);
    }

    /**
     * Reorders its arguments the same way as setGuidByReturn.
     */
    public static void setUserByReturn(String fullDescriptor, Object returnValue, int hash) {
        profile.setUserByReturn(hash, fullDescriptor, returnValue);
    }

    public static void setClientIpByParameter(int hash, String fullDescriptor, Parameter parameter) {
        profile.setClientIpByParameter(hash, fullDescriptor, parameter);
    }

    /**
     * Reorders its arguments the same way as setGuidByReturn.
     */
    public static void setClientIpByReturn(String fullDescriptor, Object returnValue, int hash) {
        profile.setClientIpByReturn(hash, fullDescriptor, returnValue);
    }

    public static void sendGuidByHttp(int hash, String fullDescriptor, Parameter parameter) {
        profile.sendGuidByHttp(hash, fullDescriptor, parameter);
    }

    /**
     * The leak-checker calls pass id and index unchanged.
     */
    public static void leakCheckerOpen(String id, int index) {
        profile.leakCheckerOpen(id, index);
    }

    public static void leakCheckerClose(String id, int index) {
        profile.leakCheckerClose(id, index);
    }
}
