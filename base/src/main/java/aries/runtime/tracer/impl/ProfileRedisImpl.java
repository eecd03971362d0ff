/*
 * Adds Redis activity to the current transaction profile as plain message steps. sendCommand()
 * records the command name with its byte-array arguments decoded as UTF-8, write() records the
 * text of the second parameter, and open() and close() add a datasource message for the host and
 * port. Errors in sendCommand() and write() are logged at debug level and never reach the caller.
 */
package aries.runtime.tracer.impl;

import aries.base.Parameter;
import aries.base.log.Logger;
import aries.base.profile.IProfileRedis;
import aries.lang.profile.PiDbMessage;
import aries.lang.profile.PiMessage;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

import java.io.UnsupportedEncodingException;

/**
 * Redis 전송명령에 대한 프로파일링과 이벤트처리 중 호출되는 메쏘드 정의
 *
 */
public class ProfileRedisImpl implements IProfileRedis {
    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    /**
     * Redis의 전송 명령을 수집하는 메쏘드.
     * <p>
     * Redis의 전송 명령의 2번째 메쏘드 인자 값 (command.getData())에 따라 DBMSG 구성한다.
     *
     * @param hash           method full name의 HashValue
     * @param fullDescriptor method full name
     * @param parameter      2개의 매개변수: command.getName(), command.getData()
     */
    public void sendCommand(int hash, String fullDescriptor, Parameter parameter) {
        try {

            ActiveObject activeObject = activeObjectMeter.getOrNull();
            // Nothing is recorded when the thread has no active transaction.
            if (activeObject != null) {
                PiMessage profileMessage = new PiMessage(
                        ProfileUtil.calculateStartTime(activeObject.startTime));
                profileMessage.message = extraMessage(parameter);
                ProfileUtil.addProfile(activeObject, profileMessage);
            }
        } catch (Exception e) {
            Logger.debug("D017", e);
        }
    }

    public void open(String host, int port) {
        PiDbMessage dbMessage = new PiDbMessage();
        // xtype is 1 here and 2 in close(); both use the same "datasource : Redis/host:port" text.
        dbMessage.xtype = 1;
        dbMessage.message = String.format("datasource : Redis/%s:%d", host, port);

        ProfileUtil.addProfile(dbMessage);
    }

    public void close(String host, int port) {
        PiDbMessage dbMessage = new PiDbMessage();
        dbMessage.xtype = 2;
        dbMessage.message = String.format("datasource : Redis/%s:%d", host, port);

        ProfileUtil.addProfile(dbMessage);
    }

    /**
     * Redis 쓰기 명령의 두번째 매개변수를 메시지로 수집한다.
     *
     * @param hash           method full name의 HashValue
     * @param fullDescriptor method full name
     * @param parameter      메쏘드 매개변수
     */
    public void write(int hash, String fullDescriptor, Parameter parameter) {
        try {

            ActiveObject activeObject = activeObjectMeter.getOrNull();
            if (activeObject != null) {
                PiMessage profileMessage = new PiMessage(
                        ProfileUtil.calculateStartTime(activeObject.startTime));
                // A missing or null second parameter throws inside the try, and the failure is
                // only logged.
                profileMessage.message = parameter.get(1).toString();
                ProfileUtil.addProfile(activeObject, profileMessage);
            }
        } catch (Exception e) {
            Logger.debug("D017", e);
        }
    }

    /**
     * For name "SET" with arguments "k" and "v" the result is "[Redis] SET : k v"; data that is
     * not a byte[][] adds only the name, and an empty parameter gives "[Redis] command not
     * found.".
     */
    private String extraMessage(Parameter parameter) {
        StringBuilder sb = new StringBuilder("[Redis] ");

        if (parameter.isEmpty()) {
            return sb.append("command not found.").toString();
        }

        sb.append(parameter.get(0));
        Object byteArray = parameter.get(1);
        if (byteArray instanceof byte[][]) {
            byte[][] args = (byte[][]) byteArray;
            sb.append(" :");
            for (byte[] value : args) {
                sb.append(" ");
                sb.append(encode(value));
            }
        }
        return sb.toString();
    }

    private static String encode(byte[] data) {
        try {
            // Each argument is decoded as UTF-8 text; if the charset is rejected, the argument is
            // logged and shown as "".
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.info("D017", e.getMessage());
            return "";
        }
    }
}
