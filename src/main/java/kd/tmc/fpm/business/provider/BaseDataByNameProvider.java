/*
 * Resolves base data records by their name rather than by id, and loads them all in the
 * constructor. For each entity type, the given names are queried once for id and name. Each row is
 * stored in the inherited baseDataMap under its entity type and id, and its id is added to
 * namePkListMap under its name. getBaseDataListByName then joins the two maps, first from name to
 * ids and then from ids to the records of the requested entity type, so no query runs after
 * construction.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * fpm基础资料数据源，通过名称取值
 *
 */
public class BaseDataByNameProvider extends FpmBaseDataProvider{

    /**
     *
     * <名称，id集合>
     */
    private Map<String,Set<Long>> namePkListMap;

    public BaseDataByNameProvider(Map<String,List<String>> entityAndNameListMap){
        // Counts every name across all lists, null names included, only to size the map; null
        // lists are skipped here and in initDataMap.
        long nameSize = entityAndNameListMap.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .count();
        //按名称总数初始化容量
        this.namePkListMap =  new HashMap<>((int)nameSize);
        this.initDataMap(entityAndNameListMap);
    }

    private void initDataMap(Map<String, List<String>> entityAndNameListMap){
        for (Map.Entry<String,List<String>> entry : entityAndNameListMap.entrySet()) {
            String entityType = entry.getKey();

            List<String> idSet = entry.getValue();
            // A null or empty name list adds nothing for that entity type, and no query is made
            // for it.
            if(EmptyUtil.isEmpty(idSet)){
                continue;
            }

            //获取名称集合
            List<Object> nameColl = idSet.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(nameColl)){
                // One query per entity type; rows come back only for names that exist, and several
                // rows may share one name.
                DynamicObjectCollection queryColl = QueryServiceHelper.query(entityType, String.join(",", "id", "name"), new QFilter[]{new QFilter("name", "in", nameColl)});
                for (DynamicObject dynamicObject : queryColl) {
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.computeIfAbsent(entityType, k -> new HashMap<>(16));
                    objectDynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
                    // Names are keyed without their entity type, so equal names from different
                    // entity types share one id set.
                    Set<Long> set = namePkListMap.computeIfAbsent(dynamicObject.getString("name"), k -> new HashSet<>(8));
                    set.add(dynamicObject.getLong("id"));
                }

            }
        }
    }

    /**
     * 根据名称获取基础资料集合
     * @param entityType 基础实体类型
     * @param key 名称
     * @return 基础资料集合
     */
    @Override
    public List<DynamicObject> getBaseDataListByName(String entityType, Object key) {
        Set<Long> set = this.namePkListMap.get(key);
        if(EmptyUtil.isEmpty(set)){
            return new ArrayList<>(0);
        }
        Map<Object, DynamicObject> objectDynamicObjectMap = this.baseDataMap.get(entityType);
        if(EmptyUtil.isEmpty(objectDynamicObjectMap)){
            return new ArrayList<>(0);
        }
        // Ids not held for this entity type are dropped; e.g. a name with ids {5, 9} where only 5
        // was loaded for this entity type gives a one-element list.
        return set.stream().map(objectDynamicObjectMap::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
