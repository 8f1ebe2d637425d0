/*
 * Indexes the existing records of one entity by a key built from each record (e.g. report cycle
 * and detail period type), so imported data can be matched to records already in this system.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectMapper {

    private final Function<DynamicObject, String> keyFunction;

    private final Map<String, MapperObjectHolder> holderMap = new HashMap<>(16);

    private final List<DynamicObject> dynamicObjectList = new ArrayList<>(16);

    public DynamicObjectMapper(Function<DynamicObject, String> keyFunction) {
        this.keyFunction = keyFunction;
    }

    /**
     * Loads every record of the entity; for records sharing a key, the first one is kept.
     */
    public void init(String entityName) {
        holderMap.clear();
        dynamicObjectList.clear();
        Object[] pks = Arrays.stream(BusinessDataServiceHelper.load(entityName, "id", null))
                .map(DynamicObject::getPkValue).toArray();
        dynamicObjectList.addAll(Arrays.asList(
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName))));
        for (DynamicObject dynamicObject : dynamicObjectList) {
            holderMap.putIfAbsent(keyFunction.apply(dynamicObject), new MapperObjectHolder(dynamicObject));
        }
    }

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    /**
     * The record with the key; null when there is none.
     */
    public MapperObjectHolder getMapperObjectHolder(String key) {
        return holderMap.get(key);
    }

    /**
     * 匹配到的已有记录
     */
    public static class MapperObjectHolder {

        private final DynamicObject dynamicObject;

        public MapperObjectHolder(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public Long getId() {
            return dynamicObject.getLong("id");
        }

        public boolean isEnable() {
            return dynamicObject.getBoolean("enable");
        }
    }
}
