/*
 * The shared state of one copy run, bound to the current thread: for each entity name, the list of
 * old/new id pairs (and the new object) that the handlers made so far. create() binds a fresh
 * context, get() returns the bound one, removeAll() clears and unbinds it.
 */
package kd.tmc.fpm.business.service.fundsys.copy.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料复制上下文
 */
public class BaseDataCopyContext {

    private static final ThreadLocal<BaseDataCopyContext> CONTEXT = new ThreadLocal<>();

    private final Map<String, List<CopyBaseDataInfo>> copyBDInfoMap = new HashMap<>(16);

    public static BaseDataCopyContext create() {
        BaseDataCopyContext context = new BaseDataCopyContext();
        CONTEXT.set(context);
        return context;
    }

    public static BaseDataCopyContext get() {
        return CONTEXT.get();
    }

    /**
     * Pairs stored under the entity name; an empty list when none were stored.
     */
    public List<CopyBaseDataInfo> getCopyBDInfoS(String entityName) {
        return copyBDInfoMap.getOrDefault(entityName, new ArrayList<>(0));
    }

    public void setCopyBDInfoS(String entityName, List<CopyBaseDataInfo> copyBDInfoS) {
        copyBDInfoMap.put(entityName, copyBDInfoS);
    }

    public void removeAll() {
        copyBDInfoMap.clear();
        CONTEXT.remove();
    }

    /**
     * One copied record: the source id, the id of its copy and the saved copy.
     */
    public static class CopyBaseDataInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long oldId;

        private Long newId;

        private DynamicObject newObj;

        public Long getOldId() {
            return oldId;
        }

        public void setOldId(Long oldId) {
            this.oldId = oldId;
        }

        public Long getNewId() {
            return newId;
        }

        public void setNewId(Long newId) {
            this.newId = newId;
        }

        public DynamicObject getNewObj() {
            return newObj;
        }

        public void setNewObj(DynamicObject newObj) {
            this.newObj = newObj;
        }
    }
}
