/*
 * Answers command key 160 by routing each level-2 key either to one of three statistics
 * collaborators (files, sockets, collections) or to one of two local helpers. The collaborators
 * are built once in the constructor, so every request to this handler reuses the same instances.
 * Key 70 returns a loaded class's bytecode, and key 80 lists the directories that the
 * directory-modification processor reports as invalid. Any key not listed leaves the switch and
 * ends in NotAvailableCommandException.
 */
package aries.control.handler;

import aries.base.IRequestHandler;
import aries.base.JavaAgent;
import aries.control.bci.util.PointCutUtility;
import aries.control.directory.DirectoryModificationProcessor;
import aries.control.handler.command.AgentNowStatCollections;
import aries.control.handler.command.AgentNowStatFiles;
import aries.control.handler.command.AgentNowStatSockets;
import aries.lang.LONG_STRING;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;

/**
 * Agent 실시간 통계 클래스입니다.
 */
public class AgentNowStat implements IRequestHandler {
    /**
     * Created once in the constructor and shared by all requests that reach this handler.
     */
    private final AgentNowStatFiles files;
    private final AgentNowStatSockets sockets;
    private final AgentNowStatCollections collections;

    /** @return Agent Now Stat 처리하는 명령 키 */
    @Override
    public short getKey() {
        return 160;
    }

    public AgentNowStat() {
        this.files = new AgentNowStatFiles();
        this.sockets = new AgentNowStatSockets();
        this.collections = new AgentNowStatCollections();
    }

    /**
     * 실시간 통계 요청을 처리합니다.
     *
     * @param request CommandRequest 입니다.
     * @return 처리 결과 데이터 byte 배열.
     * @throws NotAvailableCommandException 존재하지 않는 명령인 경우.
     */
    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        // There is no default case, so a key such as 24 or 26 to 29 leaves the switch and reaches
        // the throw below.
        switch (request.level2Key) {
            case 10:
                return files.getList(request.body);
            case 20:
                // Keys 20, 23, 25, 33 and 34 ignore the request body, while the other collaborator
                // calls pass it on unchanged.
                return sockets.getList();
            case 21:
                return sockets.findSocketByKey(request.body);
            case 22:
                return sockets.socketsNewStack(request.body);
            case 23:
                return sockets.socketsStackClear();
            case 25:
                return sockets.socketsNewStackAll();
            case 30:
                return collections.getList(request.body);
            case 31:
                return collections.findCollectionByKey(request.body);
            case 32:
                return collections.collectionsNewStack(request.body);
            case 33:
                return collections.collectionsNewStackAll();
            case 34:
                return collections.collectionsStackClear();
            case 35:
                return collections.collectionsSetCtrValue(request.body);
            case 36:
                return collections.collectionsSetCtrValueInMemory(request.body);
            case 70:
                return downloadClass(request.body);
            case 80:
                return invalidResourceModificationCheckDirectories();
        }
        // Reached by every level-2 key that no case above matched.
        throw new NotAvailableCommandException();
    }

    /**
     * 요청한 클래스의 바이트코드를 반환합니다.
     * @param request 클래스 이름을 담은 요청 데이터
     * @return 클래스 바이트코드, 찾지 못하면 null
     */
    private byte[] downloadClass(byte[] request) {
        // The body must begin with an encoded TMAP, because the cast assumes that type.
        TMAP tmap = (TMAP)TypeUtil.next(request, 0);
        String clazz = tmap.stringValue("clazz");
        // A request without a "clazz" entry gets a null response instead of an exception.
        if (clazz == null) {
            return null;
        }
        Class<?> klass = JavaAgent.findClass(clazz);
        // An unknown class name also yields null, so callers cannot tell a missing name from a
        // class that was not found.
        return klass != null ? PointCutUtility.getByteCode(klass) : null;
    }

    private byte[] invalidResourceModificationCheckDirectories() {
        // Each invalid directory is wrapped as a LONG_STRING, and an empty result still encodes as
        // an empty list rather than null.
        TLIST list = new TLIST();
        for (String invalidDirectory : DirectoryModificationProcessor.INSTANCE.getInvalidDirectories()) {
            list.add(new LONG_STRING(invalidDirectory));
        }
        return list.toBytes();
    }
}
