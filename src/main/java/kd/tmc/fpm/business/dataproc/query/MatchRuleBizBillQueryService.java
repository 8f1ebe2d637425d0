/*
 * Loads the business bills of one entity type for match rules and returns the selected field
 * values of each bill. queryBillBizInfoS drives the flow. It turns a saved base condition, the
 * given field values and the dimension member mappings into query filters, then widens the
 * selected fields through loadMultiTypeBaseDataMap and runs one query. For multi-type base-data
 * fields it runs one more query per type to map ids to names, and buildBizBillInfo converts each
 * row. The caller's MatchRuleBizBillQParam is both read and extended: extra query fields and
 * resolved assist-field types are written back into it.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

/**
 * 取数规则业务单据查询
 */
public class MatchRuleBizBillQueryService implements IMatchRuleBizBillQueryService {

    private static final Log logger = LogFactory.getLog(MatchRuleBizBillQueryService.class);

    @Override
    public List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam) {
        logger.info("取数规则查询服务：{}", JSON.toJSONString(qParam));
        String entityType = qParam.getEntityType();
        Map<String, List<Object>> bizPropNameAndVal = qParam.getBizPropNameAndVal();
        Map<String, MatchPropType> bizPropAndPropType = qParam.getBizPropAndPropType();

        // keySet is a live view of the type map; it is copied in step 3, before
        // getBizPropMatchPropType can add assist-field entries to that map.
        Set<String> bizPropSet = bizPropAndPropType.keySet();
        // 1、初始化字段
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // Field metadata is keyed by bare field name, so every later lookup uses only the last
        // segment of a dotted path such as a.b.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        // 2 qFilters
        List<QFilter> qFilterList = new ArrayList<>(bizPropNameAndVal.size());
        // 2.1 构建单据基本条件
        String baseCondition = qParam.getBaseCondition();
        // A saved base condition is optional. When present, it is deserialised into a CRCondition
        // and built into a QFilter against the entity's metadata, and that filter is placed first
        // in the list.
        if (StringUtils.isNotEmpty(baseCondition)) {
            CRCondition condition = SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            qFilterList.add(filterBuilder.getQFilter());
        }

        // 2.2 构建业务字段过滤条件
        List<DimMemberMapping> dimMemberMappingList = new ArrayList<>(qParam.getBizPropAndDimMemberMapping().values());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList,false);
        // This must run before the assist step, which merges assist values into any filter already
        // in the list whose property equals the assist field name.
        addBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider, qFilterList);
        // 2.3 构建辅助业务字段过滤条件
        addAssistBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider, qFilterList);

        // 3、取数
        qParam.getOtherQueryPropS().addAll(new ArrayList<>(bizPropSet));
        // With the line above, this grows the caller's own otherQueryPropS list by the typed
        // business fields, the assist fields and id. buildBizBillInfo reads id as the bill id, and
        // repeated calls with the same parameter keep appending.
        qParam.getOtherQueryPropS().addAll(qParam.getBizPropAndAssistBizProp().values());
        qParam.getOtherQueryPropS().add("id");

        // 查询字段去重
        Set<String> queryProps = new HashSet<>(qParam.getOtherQueryPropS());
        // 多类别基础资料字段与其类型字段的对照，并补入需要额外加载的字段
        Map<String, String> muTypeBaseDataMap = loadMultiTypeBaseDataMap(queryProps, qParam, allFields);

        // A single query selects every field in queryProps, including those
        // loadMultiTypeBaseDataMap has just added, with all collected filters passed together.
        DynamicObjectCollection dbDataColl = QueryServiceHelper.query(entityType, String.join(",", queryProps), qFilterList.toArray(new QFilter[0]));

        // 4、多类别基础资料的字段值需要按类型额外取数，构造id与名称的对照
        Map<String, Map<Long, String>> muTypeBaseDataValMap = new HashMap<>(16);
        // For each multi-type field, rows are grouped by the value of its type field, which names
        // the entity holding the referenced record. One id-and-name query per type then builds an
        // id-to-name map keyed by that entity name. E.g. rows typed T with ids 5 and 7 give one
        // query of T for those ids and the entry T→{5→name, 7→name}.
        for (Map.Entry<String, String> next : muTypeBaseDataMap.entrySet()) {
            String key = next.getKey();
            String value = next.getValue();
            Map<String, List<DynamicObject>> typeMap = dbDataColl.stream().collect(Collectors.groupingBy(item -> Objects.toString(item.getString(value), "")));
            for (Map.Entry<String, List<DynamicObject>> currNext : typeMap.entrySet()) {
                String entityKey = currNext.getKey();
                // A row with an empty type value has no entity to look up, so its ids get no name.
                if(StringUtils.isEmpty(entityKey)){
                    // 类型属性无值时跳过
                    continue;
                }
                List<Long> idList = currNext.getValue().stream().map(item -> item.getLong(key)).collect(Collectors.toList());
                DynamicObjectCollection muTypeColl = QueryServiceHelper.query(entityKey, "id,name", new QFilter[]{new QFilter("id", "in", idList)});
                Map<Long, String> muTypeIdAndNameMap = muTypeColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("name")));
                muTypeBaseDataValMap.put(entityKey, muTypeIdAndNameMap);
            }
        }
        logger.info("取数规则查询服务-查询到的结果：{}", dbDataColl.size());

        // 5、构建结果集
        List<BillBizInfo> billBizInfoList = new ArrayList<>(dbDataColl.size());
        dbDataColl.forEach(item -> {
            BillBizInfo billBizInfo = buildBizBillInfo(item, qParam, queryProps, allFields, muTypeBaseDataValMap);
            billBizInfoList.add(billBizInfo);
        });

        return billBizInfoList;
    }


    /**
     * 构建业务字段值过滤范围，并补入维度成员映射对应的基础资料值
     *
     * @param qParam                  查询参数
     * @param bizBillAllFields        单据所有字段
     * @param dimMappingBaseDataProvider 维度成员映射基础资料提供者
     * @param qFilterList             过滤条件
     */
    private void addBizPropScopeFilter(MatchRuleBizBillQParam qParam,
                                       Map<String, IDataEntityProperty> bizBillAllFields,
                                       DimMappingBaseDataProvider dimMappingBaseDataProvider,
                                       List<QFilter> qFilterList) {

        // Only fields with given values get a filter here; fields that appear only in the type map
        // are selected but not filtered.
        for (Map.Entry<String, List<Object>> next : qParam.getBizPropNameAndVal().entrySet()) {
            String bizProp = next.getKey();
            List<Object> bizPropValList = next.getValue();
            MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
            QFilter qFilter = getBizPropFilter(bizProp, bizBillAllFields, matchPropType, bizPropValList);
            // A null filter means a date field without exactly two bounds; that field then stays
            // unfiltered and its member mapping is not applied either.
            if (Objects.isNull(qFilter)) {
                continue;
            }

            // 根据配置的成员范围，限定过滤的成员范围体现在查询条件上，过滤出属于配置成员范围中的所有单据数据
            DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
            if (Objects.nonNull(dimMemberMapping)) {
                // The IN value set inside the filter is widened in place. The filter then keeps
                // the given values and also accepts, for each mapped main base-data record, its
                // number or name as chosen by matchPropType.getProp().
                Set<String> bizPropValSet = (HashSet) qFilter.getValue();
                List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
                // With optional member ids, only the mappings of those members contribute;
                // otherwise every mapping does. E.g. values {A}, member 10→main 100, member
                // 11→main 101 and optional [10] leave the set as A plus the value of record 100.
                if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                    Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                    // 有成员范围的话，值去重再默认进去，值属性为该字段的 编号 还是 名称
                    dimMemberMapping.getMappings().stream()
                            .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                            .map(MappingInfo::getMainId)
                            .map(mainId ->
                                    dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getMainEntityType(), mainId)
                                            .getString(matchPropType.getProp()))
                            .forEach(bizPropValSet::add);
                } else {
                    dimMemberMapping.getMappings().stream()
                            .map(MappingInfo::getMainId)
                            .map(mainId ->
                                    dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getMainEntityType(), mainId)
                                            .getString(matchPropType.getProp()))
                            .forEach(bizPropValSet::add);
                }
            }
            qFilterList.add(qFilter);
        }
    }

    /**
     * 构建辅助业务字段过滤范围，已有同字段的过滤条件时合并取值
     *
     * @param qParam                  查询参数
     * @param bizBillAllFields        单据所有字段
     * @param dimMappingBaseDataProvider 维度成员映射基础资料提供者
     * @param qFilterList             过滤条件
     */
    private void addAssistBizPropScopeFilter(MatchRuleBizBillQParam qParam,
                                             Map<String, IDataEntityProperty> bizBillAllFields,
                                             DimMappingBaseDataProvider dimMappingBaseDataProvider,
                                             List<QFilter> qFilterList) {
        // Each business field may name an assist field; only pairs whose mapping exists and is
        // flagged as an assist entity are processed.
        for (Map.Entry<String, String> next : qParam.getBizPropAndAssistBizProp().entrySet()) {
            String bizProp = next.getKey();
            String assistBizProp = next.getValue();
            DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
            if (EmptyUtil.isEmpty(assistBizProp) || Objects.isNull(dimMemberMapping) || !dimMemberMapping.isAssistEntity()) {
                continue;
            }

            // The assist field is matched using the type of its main business field.
            MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
            List<Object> assistBizPropValList;

            // Assist values come only from the mappings' assist ids, read from the assist entity
            // type; the caller's given values are not used here. Optional member ids restrict the
            // mappings as in addBizPropScopeFilter.
            List<Long> optionalDimMemberIds = qParam.getBizPropDimMemberMappingOptionalValMap().get(bizProp);
            if (EmptyUtil.isNoEmpty(optionalDimMemberIds)) {
                Set<Long> optionalDimMemberIdSet = new HashSet<>(optionalDimMemberIds);
                assistBizPropValList = dimMemberMapping.getMappings().stream()
                        .filter(mappingInfo -> optionalDimMemberIdSet.contains(mappingInfo.getMemberId()))
                        .map(MappingInfo::getAssistId)
                        .map(assistId ->
                                dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getAssistEntityType(), assistId)
                                        .getString(matchPropType.getProp()))
                        .collect(Collectors.toList());
            } else {
                assistBizPropValList = dimMemberMapping.getMappings().stream()
                        .map(MappingInfo::getAssistId)
                        .map(assistId ->
                                dimMappingBaseDataProvider.getBaseData(dimMemberMapping.getAssistEntityType(), assistId)
                                        .getString(matchPropType.getProp()))
                        .collect(Collectors.toList());
            }
            // Merging needs an exact property match. E.g. a plain-field filter on the assist field
            // from addBizPropScopeFilter gets these values added to its set instead of a second
            // filter.
            Optional<QFilter> existQFilter = qFilterList.stream().filter(qFilter -> Objects.equals(qFilter.getProperty(), assistBizProp)).findAny();
            if (existQFilter.isPresent()) {
                Set<Object> bizPropValSet = (HashSet) existQFilter.get().getValue();
                bizPropValSet.addAll(assistBizPropValList);
            } else {
                qFilterList.add(getBizPropFilter(assistBizProp, bizBillAllFields, matchPropType, assistBizPropValList));
            }
        }
    }

    /**
     * Builds one filter from the field's metadata type, found by the last segment of its dotted
     * path; a field missing from the metadata falls to the plain IN branch.
     */
    private QFilter getBizPropFilter(String bizProp,
                                     Map<String, IDataEntityProperty> bizBillAllFields,
                                     MatchPropType matchPropType,
                                     List<Object> bizPropValList) {
        String[] split = bizProp.split("\\.");
        IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
        if (iDataEntityProperty instanceof BasedataProp) {
            // Values are turned into strings and put in a set, which drops duplicates. NAME
            // filters on the record's name; any other type, null included, filters on its number.
            Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
            // 基础资料按名称或编号过滤
            return matchPropType == MatchPropType.NAME ?
                    new QFilter(String.join(".", bizProp, "name"), "in", bizPropValSet) :
                    new QFilter(String.join(".", bizProp, "number"), "in", bizPropValSet);
        } else if (iDataEntityProperty instanceof DateProp) {
            // A date needs exactly a lower and an upper bound, both inclusive: [d1, d2] gives
            // field >= d1 and field <= d2. Any other count yields null, and addBizPropScopeFilter
            // then skips the field.
            if (bizPropValList.size() == 2) {
                return new QFilter(bizProp, ">=", bizPropValList.get(0))
                        .and(new QFilter(bizProp, "<=", bizPropValList.get(1)));
            } else {
                return null;
            }
        } else {
            Set<String> bizPropValSet = bizPropValList.stream().map(Object::toString).collect(Collectors.toSet());
            return new QFilter(bizProp, "in", bizPropValSet);
        }
    }

    /**
     * 收集需要二次查询的类型变量，并补入基础资料的编号或名称字段
     *
     * @return 多类别基础资料字段与其类型字段的对照
     */
    private Map<String, String> loadMultiTypeBaseDataMap(Set<String> queryProps,
                                                         MatchRuleBizBillQParam qParam,
                                                         Map<String, IDataEntityProperty> bizBillAllFields) {
        Map<String, String> multiTypeBaseDataMap = new HashMap<>(16);
        List<String> fieldS = new ArrayList<>(16);

        // A multi-type base-data field is recorded with the name of the field that holds its
        // entity type, and that type field is selected too. For plain base data, the record's
        // number is selected for NUMBER and its name otherwise, e.g. field org typed NUMBER adds
        // org.number.
        for (String otherQueryProp : queryProps) {
            String[] split = otherQueryProp.split("\\.");
            MatchPropType matchPropType = getBizPropMatchPropType(otherQueryProp, qParam);
            IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
            if(iDataEntityProperty instanceof ItemClassProp){
                ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                multiTypeBaseDataMap.put(otherQueryProp, itemClassProp.getTypePropName());
                // 判断该字段还没加入到取值范围的，需要补入
                if (!queryProps.contains(itemClassProp.getTypePropName())) {
                    fieldS.add(itemClassProp.getTypePropName());
                }
            } else if (iDataEntityProperty instanceof BasedataProp) {
                // 基础资料按编号或名称取值
                if (matchPropType == MatchPropType.NUMBER) {
                    fieldS.add(otherQueryProp + ".number");
                } else {
                    fieldS.add(otherQueryProp + ".name");
                }
            }
        }
        // Additions are collected in fieldS and applied after the loop, since adding to queryProps
        // while iterating it would throw ConcurrentModificationException.
        queryProps.addAll(fieldS);
        return multiTypeBaseDataMap;
    }


    /**
     * computeIfAbsent stores a type resolved through the main field in the caller's map. E.g. main
     * field org typed NAME with assist field org2 makes org2 resolve to NAME, and that is stored.
     * When no main field names this field, the result is null and nothing is stored.
     */
    private MatchPropType getBizPropMatchPropType(String bizProp, MatchRuleBizBillQParam qParam) {
        // 首先从主字段里面读取，有值以主字段为准。如果没有，判断是否是次字段，从次字段里面判断，找到主次映射关系，以主字段为准。
        return qParam.getBizPropAndPropType().computeIfAbsent(bizProp, key -> {
            String associateBizProp = qParam.getBizPropAndAssistBizProp().entrySet().stream()
                    .filter(entry -> Objects.equals(entry.getValue(), bizProp))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            return qParam.getBizPropAndPropType().get(associateBizProp);
        });
    }

    /**
     * 封装单据对应的查询的业务字段值
     *
     * @param bizBillDy           单据动态对象
     * @param qParam              取数参数
     * @param queryProps          最终取数的字段
     * @param allFields           单据对象实体的所有字段
     * @param muTypeBaseDataValMap 多类别基础资料的字段，供最后值转换
     * @return 返回单据的业务字段值
     */
    private BillBizInfo buildBizBillInfo(DynamicObject bizBillDy,
                                         MatchRuleBizBillQParam qParam,
                                         Set<String> queryProps,
                                         Map<String, IDataEntityProperty> allFields,
                                         Map<String, Map<Long, String>> muTypeBaseDataValMap) {
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setEntityType(qParam.getEntityType());
        billBizInfo.setBillId(bizBillDy.getLong("id"));

        List<BizProps> bizPropsList = new ArrayList<>(queryProps.size());
        for (String bizProp : queryProps) {
            BizProps bizProps = new BizProps();
            String[] split = bizProp.split("\\.");

            // Every selected field, including the type and number/name helper fields added by
            // loadMultiTypeBaseDataMap, becomes one BizProps entry. It is listed before its value
            // is set, so it stays in the result even when no value is found.
            bizProps.setBizProp(bizProp);
            bizPropsList.add(bizProps);
            MatchPropType matchPropType = getBizPropMatchPropType(bizProp, qParam);
            IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
            if (iDataEntityProperty instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                // The row's type value names the entity whose id-to-name map was loaded in step 4;
                // with no type value or no loaded map, the entry keeps no value and no base-data
                // id.
                Object itemTypeObjKey = bizBillDy.get(itemClassProp.getTypePropName());
                if (itemTypeObjKey != null) {
                    String itemTypeKey = (String) itemTypeObjKey;
                    Map<Long, String> typeMap = muTypeBaseDataValMap.get(itemTypeKey);
                    if (typeMap != null) {
                        Long baseDataId = bizBillDy.getLong(bizProp);
                        Object bizVal = typeMap.get(bizBillDy.getLong(bizProp));
                        bizProps.setValue(bizVal);
                        bizProps.setBaseDataId(baseDataId);
                    }
                }
            } else if (iDataEntityProperty instanceof BasedataProp) {
                Long baseDataId = bizBillDy.getLong(bizProp);
                // Reads the .number or .name column that loadMultiTypeBaseDataMap selected; both
                // use getBizPropMatchPropType, so the choice matches, and the base-data id is the
                // field's own value.
                Object bizVal = matchPropType == MatchPropType.NUMBER ? bizBillDy.getString(bizProp + ".number") : bizBillDy.getString(bizProp + ".name");
                bizProps.setValue(bizVal);
                bizProps.setBaseDataId(baseDataId);
            } else if (iDataEntityProperty instanceof DateProp) {
                // 传回日期
                Object bizVal = bizBillDy.getDate(bizProp);
                bizProps.setValue(bizVal);
            } else {
                // 其他按文本取值
                Object bizVal = bizBillDy.getString(bizProp);
                // Every other field, including the helper columns, is read as a string.
                bizProps.setValue(bizVal);
            }
        }
        billBizInfo.setBizProps(bizPropsList);
        return billBizInfo;
    }
}
