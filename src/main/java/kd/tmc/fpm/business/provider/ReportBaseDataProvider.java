/*
 * Loads, once at construction, the base data records referenced by the dimension and data values
 * of report calculation models. Every value whose type is BASE_DATA supplies its type's value as
 * the entity type and its own value as the record id. The ids are grouped per entity type, loaded
 * with one call per type, and stored in the inherited baseDataMap keyed by entity type and primary
 * key.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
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
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

/**
 * fpm基础资料数据源
 */
public class ReportBaseDataProvider extends FpmBaseDataProvider{

    public ReportBaseDataProvider(List<ReportCalcModel> calcModelList) {
        this.initDataMap(calcModelList);
    }

    private void initDataMap(List<ReportCalcModel> calcModelList){

        //获取对应的实体类型和实体id集合
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        // The list is created once and keeps growing across models, so each later iteration reads
        // the values of earlier models again; the per-entity Set collapses the repeated ids.
        List<ReportCalcVal> calValList = new ArrayList<>(10);
        for (ReportCalcModel calcModel : calcModelList) {
            calValList.addAll(calcModel.getPageDimValList());
            calValList.addAll(calcModel.getRowDimValList());
            calValList.addAll(calcModel.getColDimValList());
            calValList.addAll(calcModel.getDataValList());
            for (ReportCalcVal reportCalcVal : calValList) {
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                if(ReportCellType.BASE_DATA == reportCellType){
                    Object value = valueType.getValue();
                    // The id must be non-null, non-empty and parse as a nonzero long, so "0" is
                    // skipped while a non-numeric id throws NumberFormatException here; the entity
                    // type must also be non-empty.
                    if(value != null && reportCalcVal.getValue() != null
                            && EmptyUtil.isNotEmpty(reportCalcVal.getValue().toString())
                            && EmptyUtil.isNotEmpty(value.toString())
                            && (Long.valueOf(reportCalcVal.getValue().toString()).compareTo(0L)) != 0){
                        // Ids are grouped by entity type; e.g. values 3 and 7 of the same entity
                        // type end up in one set {3, 7}.
                        Set<Object> idSet = baseDataIdMap.get(value.toString());
                        idSet = idSet == null ? new HashSet<>(10) : idSet;
                        idSet.add(reportCalcVal.getValue());
                        baseDataIdMap.put(value.toString(),idSet);
                    }
                }
            }
        }

        // One load per entity type; a set is only ever created together with an id, so the size
        // check below always passes.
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
