/*
 * Maps ids from an imported fund system to the ids used in the target, with one pool per entity
 * number, and keeps the objects to save. register on an object without a given id draws a fresh
 * global id, writes it into the object and marks it new. registerExists keys an object by its own
 * id and marks it existing. Handlers later read old-to-new ids with getId and collect the objects
 * to insert with getAllNewDynamicObjectList. Pools are created on first registration, and clear
 * drops every pool once the import is done.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.idpool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金体系导入账套id登记池
 */
public class BodySystemImportIdPool {
    /**
     * Returned for entity numbers that were never registered, so reads get a pool object instead
     * of null.
     */
    private static final IdPool EMPTY_POLL = new IdPool(Collections.emptyMap());
    private final Map<String, IdPool> idPollMap = new HashMap<>(16);

    public IdPool getIdPool(String entityNumber) {
        return idPollMap.getOrDefault(entityNumber, EMPTY_POLL);
    }

    /**
     * 获取资金系统id池子
     */
    public IdPool system() {
        return getIdPool("fpm_bodysysmanage");
    }

    /**
     * 获取维度成员id池子
     */
    public IdPool dimMember() {
        return getIdPool("fpm_member");
    }

    /**
     * 获取维度id池子
     */
    public IdPool dimension() {
        return getIdPool("fpm_dimension");
    }

    /**
     * 注册id池子
     */
    public IdPool register(String entityNumber) {
        // Creates the pool on first use; later calls with the same entity number return that same
        // pool.
        return idPollMap.computeIfAbsent(entityNumber, key -> new IdPool());
    }

    /**
     * 注册新id
     */
    public Long register(Long oldId, DynamicObject dynamicObject) {
        // The pool is chosen by the object's entity type name, so objects of different entities
        // never share a pool.
        return register(dynamicObject.getDataEntityType().getName()).register(oldId, dynamicObject);
    }

    /**
     * 注册存在的id
     */
    public Long registerExists(DynamicObject dynamicObject) {
        return register(dynamicObject.getDataEntityType().getName()).registerExists(dynamicObject);
    }

    /**
     * 批量注册已存在包含id的对象
     */
    public List<Long> batchRegisterExists(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return Collections.emptyList();
        }
        // All objects are filed under the first element's entity type; an empty or null list
        // returns an empty list without creating a pool.
        return register(dynamicObjectList.get(0).getDataEntityType().getName()).batchRegisterExists(dynamicObjectList);
    }

    /**
     * 清理
     */
    public void clear() {
        idPollMap.values().forEach(IdPool::clear);
        idPollMap.clear();
    }

    public static class IdPool {
        // 旧id，新id
        private Map<Long, Long> idPool;
        // 新id，新dy
        private Map<Long, DynamicObjectHolder> dynamicObjectPool;

        public IdPool() {
            this.idPool = new HashMap<>(16);
            this.dynamicObjectPool = new HashMap<>(16);
        }

        public IdPool(Map<Long, Long> idPool) {
            this.idPool = idPool;
        }

        public Long getId(Long oldId) {
            // 0L means the old id was never registered in this pool.
            return idPool.getOrDefault(oldId, 0L);
        }

        /**
         * 旧的值先判断是否已登记，如果没登记再登记
         */
        public Long registerNewIdExists(Long oldId, DynamicObject dynamicObject) {
            // An old id already in the pool keeps its first mapping; the given object is not
            // stored, and the old id itself is returned.
            if (idPool.containsKey(oldId)) {
                return oldId;
            }
            long newId = dynamicObject.getLong("id");
            // Only objects that already carry an id may be registered this way; otherwise the
            // KDBizException tells the caller to use register.
            if (EmptyUtil.isEmpty(newId)) {
                throw new KDBizException(ResManager.loadKDString("动态对象未设置内码，请调用register方法。", "BodySystemImportIdPool_0", "tmc-fpm-business",
                        new Object[0]));
            }
            return register(oldId, dynamicObject, newId);
        }

        /**
         * 登记
         *
         * @param oldId         账套id
         * @param dynamicObject 登记的数据
         * @return 该数据对应的id
         */
        public Long register(Long oldId, DynamicObject dynamicObject) {
            // Passes 0L so the three-argument register treats the id as not given and generates
            // one.
            return register(oldId, dynamicObject, 0L);
        }

        /**
         * 登记
         *
         * @param oldId         账套id
         * @param dynamicObject 登记的数据
         * @param inputNewId    登记的id 新的或已存在的
         * @return 该数据对应的id
         */
        public Long register(Long oldId, DynamicObject dynamicObject, Long inputNewId) {
            // 登记id
            Long newId = idPool.computeIfAbsent(oldId, key -> EmptyUtil.isEmpty(inputNewId) ? DB.genGlobalLongId() : inputNewId);
            // 登记新动态对象
            dynamicObjectPool.computeIfAbsent(newId, key -> new DynamicObjectHolder(EmptyUtil.isNoEmpty(inputNewId), dynamicObject));
            // 设置id
            if (EmptyUtil.isEmpty(inputNewId)) {
                // Only generated ids are written back, so a supplied id never overwrites the
                // object's own id; on a repeated old id the later object also receives the first
                // object's id.
                dynamicObject.set("id", newId);
            }
            return newId;
        }

        public DynamicObject getDynamicObject(Long newId) {
            // An unknown new id falls back to a holder with no object, so the call returns null
            // rather than throwing.
            return Optional.ofNullable(dynamicObjectPool.get(newId)).orElseGet(() -> new DynamicObjectHolder(null)).getDynamicObject();
        }

        public DynamicObject getDynamicObjectByOldId(Long oldId) {
            // An unregistered old id resolves to 0L, which normally has no holder, so the result
            // is null.
            return Optional.ofNullable(dynamicObjectPool.get(idPool.getOrDefault(oldId, 0L))).orElseGet(() -> new DynamicObjectHolder(null)).getDynamicObject();
        }

        /**
         * 登记已存在值的id
         */
        public Long registerExists(DynamicObject dynamicObject) {
            // The object's own id serves as both old and new id; for example, an object with id
            // 500 maps 500 to 500 and is marked existing.
            return register(dynamicObject.getLong("id"), dynamicObject, dynamicObject.getLong("id"));
        }

        public List<Long> batchRegisterExists(List<DynamicObject> dynamicObjectList) {
            if (EmptyUtil.isEmpty(dynamicObjectList)) {
                return Collections.emptyList();
            }
            return dynamicObjectList.stream().map(this::registerExists).collect(Collectors.toList());
        }


        /**
         * 返回需要新增的数据
         */
        public List<DynamicObject> getAllNewDynamicObjectList() {
            // Keeps only holders not marked existing, that is, objects that received a generated
            // id and still need inserting.
            return dynamicObjectPool.values().stream().filter(dynamicObjectHolder -> !dynamicObjectHolder.isExists()).map(DynamicObjectHolder::getDynamicObject).collect(Collectors.toList());
        }

        /**
         * 返回所有的数据
         */
        public List<DynamicObject> getAllDynamicObjectList() {
            return dynamicObjectPool.values().stream().map(DynamicObjectHolder::getDynamicObject).collect(Collectors.toList());
        }

        public Set<Long> getOldIds() {
            // This is the map's live key set, so later registrations show up in it, and
            // registering into this same pool while iterating it can throw
            // ConcurrentModificationException.
            return idPool.keySet();
        }

        public void clear() {
            dynamicObjectPool.clear();
            idPool.clear();
        }
    }

    static class DynamicObjectHolder {
        // 是否已存在
        private boolean exists;
        private DynamicObject dynamicObject;

        /**
         * Used only as the empty fallback for lookups, so it holds no object.
         */
        public DynamicObjectHolder(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
            this.exists = true;
        }

        public DynamicObjectHolder(boolean exists, DynamicObject dynamicObject) {
            this.exists = exists;
            this.dynamicObject = dynamicObject;
        }

        public boolean isExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }
    }
}
