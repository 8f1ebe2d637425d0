/*
 * Loads, once at construction, the base data records referenced by F7 cells of a cached sheet.
 * Each F7 cell's widget value is read as the entity type and its cell value as the record id. The
 * ids are grouped per entity type, loaded with one call per type, and stored in the inherited
 * baseDataMap keyed by entity type and primary key.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 基于缓存单元格的基础资料数据源（cell的类型是F7的数据）
 *
 */
public class ReportBaseDataByCacheCellProvider extends FpmBaseDataProvider{

    public ReportBaseDataByCacheCellProvider(List<Cell> cacheCellList) {
        this.initDataMap(cacheCellList);
    }

    private void initDataMap(List<Cell> cacheCellList){

        //获取对应的实体类型和实体id集合
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (Cell reportCalcVal : cacheCellList) {
            CellTypeEnum cellType = reportCalcVal.getCellType();
            // Only F7 cells reference base data, so all other cell types are ignored.
            if(CellTypeEnum.F7WIDGET == cellType){
                Object value = reportCalcVal.getWidgetValue();
                // A cell needs both an entity type and an id; an empty entity type string is
                // skipped too, while the id is only checked for null.
                if(value != null && reportCalcVal.getValue() != null
                        && EmptyUtil.isNotEmpty(value.toString())){
                    Set<Object> idSet = baseDataIdMap.get(value.toString());
                    idSet = idSet == null ? new HashSet<>(10) : idSet;
                    idSet.add(reportCalcVal.getValue());
                    baseDataIdMap.put(value.toString(),idSet);
                }
            }

        }

        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if(idSet.size() > 0){
                //获取id集合
                List<Long> collect = idSet.stream()
                        .map(item -> Long.valueOf(item.toString()))
                        .collect(Collectors.toList());

                //获取dy，并包装到map中
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType(entityType)))
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
                baseDataMap.put(entityType,dataMap);
            }

        }
    }
}
