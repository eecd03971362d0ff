package aries.control.handler;

import aries.base.AgentVersion;
import aries.base.IRequestHandler;
import aries.base.ProductConstants;
import aries.base.Version;
import aries.base.log.Logger;
import aries.base.util.BaseConfigureUtils;
import aries.base.util.NeedToUpgradeForAgent;
import aries.control.AgentImplVersion;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.net.CommandRequest;
import aries.net.NotAvailableCommandException;
import aries.net.packet.ResponsePacket;
import aries.util.FileUtil;
import aries.util.StrictMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Java Agent Module 관련 명령들이 처리되는 Handler 객체입니다.
 */
public class AgentModule implements IRequestHandler {

    /* 버퍼 사이즈 */
    private static final int BUFFER_SIZE = 4096;

    private static final Pattern LIBRARY_PATTERN = Pattern.compile("^" + ProductConstants.LIB_PREFIX + "-*.+\\.(jar)$");

    /* core의 Base Module 버전 */
    private final Version baseModuleVersion = AgentVersion.getInstance();
    /* core의 구현 Module 버전 */
    private final Version implModuleVersion = AgentImplVersion.getInstance();

    /** @return Agent Module에서 처리하는 명령 키 */
    @Override
    public short getKey() {
        return 140;
    }

    /**
     * 에이전트 모듈 명령을 처리하는 메소드입니다.
     * @param request Agent의 요청 패킷입니다.
     * @return 처리 결과 데이터
     * @throws NotAvailableCommandException 정의되어 있지 않으면 발생
     */
    @Override
    public byte[] process(CommandRequest request) throws NotAvailableCommandException {
        if (request.level2Key == 30) {
            return upload(request.body);
        }
        throw new NotAvailableCommandException();
    }

    /**
     * Upgrade를 위한 Java Agent File을 upload 합니다.
     * @param data Agent File 정보
     * @return 처리 성공 여부 응답
     */
    private byte[] upload(byte[] data) {
        if (data == null || data.length == 0) {
            return ResponsePacket.FAIL;
        }
        TMAP tmap = (TMAP)TypeUtil.next(data, 0);
        try {
            String fileName = BaseConfigureUtils.getUpgradePath() + File.separator + new File(StrictMap.getString(tmap, "fileName")).getName();
            FileUtil.ensureDirectoryExist(BaseConfigureUtils.getUpgradePath());
            FileUtil.save(fileName, StrictMap.getLongBytes(tmap, "data").value);
            Logger.info("I011", "file upload for agent upgrade : " + fileName);

            File file = new File(fileName);
            unzip(file, targetPath(file));
            copyLibrary(file);
            upgradeInfo();

            return ResponsePacket.OK;
        } catch (Exception e) {
            Logger.info("I001", e);
        }
        return ResponsePacket.FAIL;
    }

    /**
     * 에이전트 업그레이드 완료 유무를 체크하여 로깅합니다.
     */
    private void upgradeInfo() {
        try {
            String upgradeInfo = BaseConfigureUtils.findLastAgentUploadOrNull();
            if (upgradeInfo == null || upgradeInfo.isEmpty()) {
                return;
            }
            Package runtimePackage = Package.getPackage("aries.runtime");

            Logger.info("I011", "Current Agent Base Version " + baseModuleVersion.getImplementationVersion());
            Logger.info("I011", "Current Agent Control Implementation Version " + implModuleVersion.getImplementationVersion());
            if (runtimePackage != null) {
                Logger.info("I011", "Current Agent Runtime Implementation Version " + runtimePackage.getImplementationVersion());
            }
            Logger.info("I011", "Last agent upload version " + upgradeInfo);

            if (NeedToUpgradeForAgent.fromImplementationVersion(implModuleVersion, upgradeInfo)) {
                Logger.info("I011", "It applies after the restart. (" + NeedToUpgradeForAgent.upgradeForBaseModule(baseModuleVersion, upgradeInfo) + ")");
            }
        } catch (Exception e) {
            Logger.info("I011", e);
        }
    }

    /**
     * Agent 파일의 압축을 풀 위치를 반환합니다.
     *
     * @param parentFile 압축을 풀 경로
     * @param zipEntry   압축 파일의 Entry
     * @return 압축을 풀 경로
     * @throws IOException 잘못된 경로 명 예외
     */
    private File newTarget(String parentFile, ZipEntry zipEntry) throws IOException {
        File target = new File(parentFile, zipEntry.getName());
        // zip 파일 경로 검사
        String canonicalPath = target.getCanonicalPath();
        if (!canonicalPath.equals(parentFile) && !canonicalPath.startsWith(parentFile + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return target;
    }

    /**
     * 업로드 할 대상 위치를 반환합니다.
     *
     * @param file 대상 파일
     * @return 업로드 할 대상 위치
     */
    private String targetPath(File file) throws IOException {
        return file.getCanonicalPath().substring(0, file.getCanonicalPath().lastIndexOf("."));
    }

    /**
     * 얻어진 경로에 추가 문자열을 결합하여 반환합니다.
     * @param file 대상 파일
     * @param suffix 추가 경로
     * @return 추가 경로가 결합된 문자열
     */
    private String targetPath(File file, String suffix) throws IOException {
        return targetPath(file) + suffix;
    }

    /**
     * Java Agent Zip 파일을 unzip 합니다.
     * @param file 압축 파일
     * @param targetPath 업로드 위치
     * @throws IOException 파일 I/O을 수행하면서 발생가능한 Exception을 발생합니다.
     */
    void unzip(File file, String targetPath) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                File target = newTarget(targetPath, zipEntry);
                if (zipEntry.isDirectory()) {
                    FileUtil.ensureDirectoryExist(target.getCanonicalPath());
                } else {
                    FileUtil.ensureDirectoryExist(target.getParent());
                    unzipEntry(zis, target);
                }
            }
        }
    }

    /**
     * Java Agent Zip 파일의 Entry를 unzip 합니다.
     * @param zis Agent 파일
     * @param targetFile 업로드 대상 파일
     */
    private void unzipEntry(ZipInputStream zis, File targetFile) {
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            int len;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((len = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    /**
     * Java Agent library(lib)를 copy합니다.
     *
     * @param file Java Agent Zip 파일
     */
    private void copyLibrary(File file) {
        try {
            copyLibrary(targetPath(file, File.separator + "agent.java"), BaseConfigureUtils.getAgentPath());
        } catch (Exception e) {
            Logger.info("I001", e);
        }
    }

    /**
     * Java Agent library(lib) 중 agent가 사용하는 라이브러리를 선정하여 copy합니다.
     *
     * @param target 업로드 대상 위치
     * @param agentPath Java Agent가 위치한 절대 경로
     * @throws IOException I/O을 수행하는 중에 발생가능한 Exception을 발생합니다.
     */
    void copyLibrary(String target, String agentPath) throws IOException {
        File path = new File(target);
        File[] lists = path.listFiles();
        if (lists == null) {
            return;
        }
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "libs");
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "libs" + File.separator + "windows");
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "libs" + File.separator + "aix-7.1");
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "libs" + File.separator + "solaris");
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "libs" + File.separator + "hp-ux");
        FileUtil.ensureDirectoryExist(agentPath + File.separator + "ext");

        for (File file : lists) {
            if (LIBRARY_PATTERN.matcher(file.getName()).matches()) {
                FileUtil.copy(path.getCanonicalPath(), agentPath, file.getName(), true);
            }

            copyLibrary(file, "windows", path.getCanonicalPath() + File.separator + "libs", agentPath + "libs");
            copyLibrary(file, "aix-7.1", path.getCanonicalPath() + File.separator + "libs", agentPath + "libs");
            copyLibrary(file, "solaris", path.getCanonicalPath() + File.separator + "libs", agentPath + "libs");
            copyLibrary(file, "hp-ux", path.getCanonicalPath() + File.separator + "libs", agentPath + "libs");

            copyExtendDirectory(file, path.getCanonicalPath(), agentPath);
        }
    }

    /**
     * ext 디렉터리의 파일들을 Agent 경로의 ext 디렉터리로 copy합니다.
     */
    private void copyExtendDirectory(File file, String path, String agentPath) throws IOException {
        String directoryName = "ext";
        if (!file.isDirectory() || !file.getName().equals(directoryName)) {
            return;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            FileUtil.copy(path + File.separator + directoryName, agentPath + File.separator + directoryName, f.getName(), true);
        }
    }

    /**
     * native library 디렉터리에서 "sys-"로 시작하는 파일들을 copy합니다.
     *
     * @param file        Agent file
     * @param directoryName native library Directory
     * @param path        Java Agent의 압축을 푼 위치
     * @param agentPath   Agent가 위치한 절대 경로
     */
    private void copyLibrary(File file, String directoryName, String path, String agentPath) throws IOException {
        copyLibrary(file, directoryName, "sys-", path, agentPath);
    }

    /**
     * native library 디렉터리에서 prefix로 시작하는 파일들을 copy합니다.
     *
     * @param file        Agent file
     * @param directoryName native library Directory
     * @param prefix      native library file prefix
     * @param path        Java Agent의 압축을 푼 위치
     * @param agentPath   Agent가 위치한 절대 경로
     */
    private void copyLibrary(File file, String directoryName, String prefix, String path, String agentPath)
            throws IOException {
        if (!file.getName().equals("libs")) {
            return;
        }
        File directory = new File(file.getCanonicalPath() + File.separator + directoryName);
        if (!directory.isDirectory() || !directory.getName().equals(directoryName)) {
            return;
        }
        File[] libs = directory.listFiles();
        if (libs == null) {
            return;
        }
        for (File f : libs) {
            if (f.getName().startsWith(prefix)) {
                FileUtil.copy(path + File.separator + directoryName, agentPath + File.separator + directoryName, f.getName(), true);
            }
        }
    }
}
