/*
 * State shared by the handlers of one fund plan system import: the old-to-new id pool, the errors
 * collected per imported file (keyed by the system name of the file being imported), and the duty
 * organisation member registered for each new system.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;

/**
 * 体系导入上下文
 */
public class BodySysImportContext {

    private final BodySystemImportIdPool bodySystemImportIdPool;

    // 体系名称 -> 错误信息
    private final Map<String, List<String>> errorMsgMap = new HashMap<>(4);

    // 体系id -> 责任组织成员id
    private final Map<Long, Long> systemOrgMemberMap = new HashMap<>(4);

    private String currentBodySysName;

    public BodySysImportContext(BodySystemImportIdPool bodySystemImportIdPool) {
        this.bodySystemImportIdPool = bodySystemImportIdPool;
    }

    public BodySystemImportIdPool getBodySystemImportIdPool() {
        return bodySystemImportIdPool;
    }

    /**
     * Later errors belong to the file of this system.
     */
    public void switchImportFile(String bodySysName) {
        this.currentBodySysName = bodySysName;
    }

    public void addErrorMsg(String errorMsg) {
        errorMsgMap.computeIfAbsent(currentBodySysName, k -> new ArrayList<>(4)).add(errorMsg);
    }

    public boolean hasError() {
        return !errorMsgMap.isEmpty();
    }

    /**
     * The errors of the file of the system joined by ";"; null when there are none.
     */
    public String getErrorMsg(String bodySysName) {
        List<String> errorMsgList = errorMsgMap.get(bodySysName);
        return errorMsgList == null ? null : String.join(";", errorMsgList);
    }

    /**
     * Records the duty organisation member of a system.
     */
    public void register(Long bodySystemId, Long orgMemberId) {
        systemOrgMemberMap.put(bodySystemId, orgMemberId);
    }
}
