/*
 * Resolves bill business property values into members of a fund plan system's detail dimensions
 * and hands each result back through a callback on each parameter. getMatchMapList first turns
 * each mapping parameter into a MatchMap of MatchValue entries, one per eligible rule mapping, and
 * flags those that name a base-data entity. doProcess then builds a MatchValueProvider over every
 * base-data value; it runs one batched query per entity and match property up front, so later
 * lookups stay in memory. For each value the callback receives either the raw string or the list
 * of matched base-data ids. When the business DTO is a MatchInfo, the result and any failed
 * optional-dimension match are also appended to it.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.provider.FpmBaseDataProvider;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 匹配详细维度
 */
public class DetailDimensionMappingManager extends AbstractDimensionMemberMappingManager<Object> {


    /**
     * Works in two passes: all parameters are converted and their base-data values collected
     * before any lookup, so the provider can query each entity once for the whole batch rather
     * than once per bill.
     */
    @Override
    protected void doProcess(List<DimensionMemberMappingParam<Object>> dimensionMemberMappingParamList) {
        //所有的匹配值
        List<MatchMap> matchMapList = getMatchMapList(dimensionMemberMappingParamList);
        //所有的基础数据的匹配值
        List<MatchValue> matchValueList = matchMapList.stream()
                .map(MatchMap::getMatchValueList)
                .flatMap(Collection::stream)
                .filter(MatchValue::isBaseData)
                .collect(Collectors.toList());
        //为每一个维度设置匹配的值以及成员
        MatchValueProvider matchValueProvider = new MatchValueProvider(matchValueList);
        // Values are delivered in the order getMatchMapList added them, which follows the sorted
        // rule mappings of each parameter.
        for (MatchMap matchMap : matchMapList) {
            List<MatchValue> allMatchValueList = matchMap.getMatchValueList();
            BiConsumer<Dimension, Object> callBack = matchMap.getMemberMappingParam().getCallBack();
            Object businessDTO = matchMap.getMemberMappingParam().getBusinessDTO();
            for (MatchValue matchValue : allMatchValueList) {
                String value = matchValue.getMatchValue();
                // Plain values go straight to the callback and always count as a successful match.
                // This includes the empty string stored when the bill property had no value.
                if (!matchValue.isBaseData()) {
                    processCallBack(callBack, matchValue.getDimension(), value);
                    recordBusinessInfo(businessDTO, matchValue, value);
                    recordOptionalMatchInfo(true, businessDTO, matchValue);
                    continue;
                }
                // The lookup uses only the string value and the entity name; a value that found no
                // rows during the prefetch yields an empty list.
                List<DynamicObject> baseDataList = matchValueProvider.getBaseDataListByName(matchValue.getEntityName(), value);
                // An unresolved base-data value still reaches the callback as its original string,
                // but it is reported as a failed match so an optional dimension can record it.
                if (EmptyUtil.isEmpty(baseDataList)) {
                    processCallBack(callBack, matchValue.getDimension(), value);
                    recordBusinessInfo(businessDTO, matchValue, value);
                    recordOptionalMatchInfo(false, businessDTO, matchValue);
                    continue;
                }
                // Every row sharing the name or number is kept, so one string can resolve to
                // several ids. Their order follows the provider's HashSet and is not stable.
                List<Long> dataId = baseDataList.stream()
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                // On success the callback and the MatchInfo receive the id list instead of the
                // string, so consumers must handle both String and List<Long> values.
                processCallBack(callBack, matchValue.getDimension(), dataId);
                recordBusinessInfo(businessDTO, matchValue, dataId);
                recordOptionalMatchInfo(true, businessDTO, matchValue);
            }

        }


    }

    /**
     * 回调
     *
     * @param callback
     * @param dimension
     * @param value
     */
    private void processCallBack(BiConsumer<Dimension, Object> callback, Dimension dimension, Object value) {
        // A parameter without a callback is allowed; its results then reach only the MatchInfo, if
        // there is one.
        if (Objects.nonNull(callback)) {
            callback.accept(dimension, value);
        }
    }


    /**
     * 记录匹配信息
     *
     * @param businessDTO
     * @param matchValue
     * @param value
     */
    private void recordBusinessInfo(Object businessDTO, MatchValue matchValue, Object value) {
        // Only MatchInfo DTOs collect results; any other DTO type, or null, is ignored here.
        if (Objects.nonNull(businessDTO)
                && businessDTO instanceof MatchInfo) {
            Dimension dimension = matchValue.getDimension();
            // Plan amount dimensions are never stored as detail match values, although the
            // callback has already been invoked for them.
            if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                return;
            }
            MatchInfo matchInfo = (MatchInfo) businessDTO;
            MatchMapping matchMapping = matchValue.getMatchMapping();
            Long baseDataId = matchValue.getBaseDataId();
            // The stored value keeps the rule's skip-null flag together with the base-data id
            // taken from the bill property.
            kd.tmc.fpm.business.domain.model.match.MatchValue controlMatchVal = new kd.tmc.fpm.business.domain.model.match.MatchValue(dimension, value, baseDataId, matchMapping.isSkipNullVal());
            matchInfo.getDetailDimMatchValues().add(controlMatchVal);
        }
    }

    /**
     * 记录某个维度未匹配信息
     *
     * @param success
     * @param businessDTO
     * @param matchValue
     */
    private void recordOptionalMatchInfo(boolean success, Object businessDTO, MatchValue matchValue) {
        // Uses the same guard as recordBusinessInfo: nothing is recorded unless the DTO is a
        // MatchInfo.
        if (Objects.isNull(businessDTO)
                || !(businessDTO instanceof MatchInfo)) {
            return;
        }
        Dimension dimension = matchValue.getDimension();
        String originalStringValue = matchValue.getMatchValue();
        Long baseDataId = matchValue.getBaseDataId();
        MatchMapping matchMapping = matchValue.getMatchMapping();

        MatchInfo matchInfo = (MatchInfo) businessDTO;
        // Only failures on dimensions whose type is not a detail dimension are recorded.
        // Successes, and failures on detail-type dimensions, add nothing.
        if (!success
                && !dimension.getDimType().isDetailDim()) {
            // The resolved value is left empty and the original string is kept separately, marked
            // unmatched, so later checks can tell what the bill carried.
            kd.tmc.fpm.business.domain.model.match.MatchValue controlMatchVal = new kd.tmc.fpm.business.domain.model.match.MatchValue(dimension, "", originalStringValue, baseDataId, matchMapping.isSkipNullVal());
            controlMatchVal.setMatched(false);
            matchInfo.getOptionalDimMatchValues().add(controlMatchVal);
        }
    }


    /**
     * 获取需要匹配的值
     *
     * @param dimensionMemberMappingParamList
     * @return
     */
    private List<MatchMap> getMatchMapList(List<DimensionMemberMappingParam<Object>> dimensionMemberMappingParamList) {
        // A parameter contributes a MatchMap only when at least one mapping survives the filters,
        // so the result can be shorter than the input list.
        List<MatchMap> matchMapList = new ArrayList<>(dimensionMemberMappingParamList.size());
        for (DimensionMemberMappingParam<Object> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            BillMatchRule billMatchRule = dimensionMemberMappingParam.getBillMatchRule();
            if (Objects.isNull(billMatchRule) || Objects.isNull(billMatchRule.getMappings())) {
                continue;
            }
            FundPlanSystem fundPlanSystem = dimensionMemberMappingParam.getFundPlanSystem();
            // When dimension ids repeat, the first dimension is kept. The map also serves as the
            // membership test for detail dimensions.
            Map<Long, Dimension> detailDimMap = fundPlanSystem.getDetailDimList().stream()
                    .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            // Keeps only mappings for this plan system's detail dimensions and, unless the
            // inherited matchAll flag is set, only ids in dimensionIds, then orders them by
            // dimension-type score. The counterparty name branch can use a counterparty type value
            // only if this order put the type mapping earlier.
            List<MatchMapping> detailMatchMappings = billMatchRule.getMappings().stream()
                    .filter(matchMapping1 -> detailDimMap.containsKey(matchMapping1.getDimId()))
                    .filter(matchMapping1 -> matchAll || dimensionIds.contains(matchMapping1.getDimId()))
                    .sorted(Comparator.comparing(matchMapping1 -> DimensionInfoHelper.getScoreByDimensionType(detailDimMap.get(matchMapping1.getDimId()))))
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(detailMatchMappings)) {
                continue;
            }
            // If the bill lists one business property twice, the first occurrence wins.
            Map<String, BizProps> bizPropMap = dimensionMemberMappingParam.getBillBizInfo().getBizProps().stream()
                    .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (a, b) -> a));
            MatchMap matchMap = new MatchMap(dimensionMemberMappingParam);
            matchMapList.add(matchMap);
            //用于记录对手类型的匹配值
            MatchValue counterPartyTypeMatchVal = null;
            // counterPartyTypeMatchVal carries state between iterations of this loop and starts as
            // null again for each parameter.
            for (MatchMapping matchMapping : detailMatchMappings) {
                String bizProp = matchMapping.getBizProp();
                // A mapping with no business property adds no MatchValue, so its dimension gets no
                // callback at all.
                if (EmptyUtil.isEmpty(bizProp)) {
                    continue;
                }
                BizProps bizProps = bizPropMap.get(bizProp);
                // A rule whose property is absent from the bill is treated as having no value and
                // no base-data id.
                Long baseDataId = Objects.nonNull(bizProps) ? bizProps.getBaseDataId() : null;
                String stringValue = StringHelper.getStringValue(Objects.nonNull(bizProps) ? bizProps.getValue() : null);
                Dimension dimension = detailDimMap.get(matchMapping.getDimId());
                if (Objects.isNull(dimension)) {
                    continue;
                }
                //获取明细维度类型
                DetailDimType detailDimType = dimension.getDetailDimType();
                // Dimensions without a detail type are skipped, because the entity and
                // counterparty handling below depends on that type.
                if (Objects.isNull(detailDimType)) {
                    continue;
                }
                // An empty value still produces an entry with an empty entity name, so the
                // dimension is reported as matched with an empty string.
                if (EmptyUtil.isEmpty(stringValue)) {
                    matchMap.addMatchValue(new MatchValue(dimension, matchMapping));
                    continue;
                }
                // Members that are not base data keep the raw string; only base-data members get
                // an entity name and take part in the database lookup.
                if (dimension.getMemberType() != MemberType.BASE_DATA) {
                    MatchValue matchValue = new MatchValue(dimension, matchMapping, stringValue);
                    // The counterparty type extension value is parsed as a JSON list of maps with
                    // "key" and "value" entries. A bill value equal to either one is normalised to
                    // that entry's key; a value with no matching entry is kept as it is.
                    if (detailDimType == DetailDimType.CONNTERPARTY_TYPE) {
                        String counterPartyTypeExtVal = (String) DetailDimType.CONNTERPARTY_TYPE.getExtVal();
                        List<Map<String, String>> listMap = SerializationUtils.fromJsonString(counterPartyTypeExtVal, List.class);
                        Optional<Map<String, String>> key = listMap.stream().filter(map ->
                                        Objects.equals(map.get("key"), stringValue)
                                                || Objects.equals(map.get("value"), stringValue))
                                .findFirst();
                        if (key.isPresent()) {
                            matchValue = new MatchValue(dimension, matchMapping, key.get().get("key"));
                        }
                        // Remembered even when no entry matched, so a later counterparty name
                        // mapping sees the raw value.
                        counterPartyTypeMatchVal = matchValue;
                    }
                    matchMap.addMatchValue(matchValue);
                    continue;
                }
                // The entity name comes from the detail type's extension value when it has one,
                // otherwise from the dimension's base-data type.
                Object extVal = detailDimType.getExtVal();
                // For counterparty names the entity depends on the earlier counterparty type. With
                // an entry {key "K", value "V"} and a type value of "V", normalised to "K", extVal
                // becomes "K" and the name is looked up in entity "K". Without an earlier type
                // value or a matching entry, the name type's own extension value stays.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    String counterPartyTypeExtVal = (String) DetailDimType.CONNTERPARTY_TYPE.getExtVal();
                    List<Map<String, String>> listMap = SerializationUtils.fromJsonString(counterPartyTypeExtVal, List.class);
                    if (counterPartyTypeMatchVal != null) {
                        MatchValue counterPartyType = counterPartyTypeMatchVal;
                        Optional<Map<String, String>> key = listMap.stream().filter(map ->
                                        Objects.equals(map.get("key"), counterPartyType.getMatchValue())
                                                || Objects.equals(map.get("value"), counterPartyType.getMatchValue()))
                                .findFirst();
                        if (key.isPresent()) {
                            extVal = key.get().get("key");
                        }
                    }
                }
                // If the resulting entity name is empty, the constructor marks the value as not
                // base data, and doProcess then treats it as a plain string.
                String entity = StringHelper.getStringValue(Objects.isNull(extVal) ? dimension.getBaseDataType() : extVal.toString());

                // The five-argument constructor sets the base-data flag from whether entity is
                // non-empty.
                matchMap.addMatchValue(new MatchValue(dimension, matchMapping, stringValue, entity, baseDataId));
            }

        }
        return matchMapList;
    }

    /**
     * 维度对应的匹配的值
     */
    private static class MatchMap {
        /**
         * 原始信息
         */
        private DimensionMemberMappingParam<Object> memberMappingParam;
        /**
         * 所有的匹配的值
         */
        private List<MatchValue> matchValueList;

        /**
         * Starts empty. getMatchMapList fills it in sorted mapping order, and doProcess reads the
         * same list back.
         */
        public MatchMap(DimensionMemberMappingParam<Object> memberMappingParam) {
            this.memberMappingParam = memberMappingParam;
            matchValueList = new ArrayList<>(16);
        }

        public void addMatchValue(MatchValue matchValue) {
            matchValueList.add(matchValue);
        }


        public DimensionMemberMappingParam<Object> getMemberMappingParam() {
            return memberMappingParam;
        }

        public void setMemberMappingParam(DimensionMemberMappingParam<Object> memberMappingParam) {
            this.memberMappingParam = memberMappingParam;
        }


        public List<MatchValue> getMatchValueList() {
            return matchValueList;
        }

        public void setMatchValueList(List<MatchValue> matchValueList) {
            this.matchValueList = matchValueList;
        }
    }

    /**
     * 匹配的值
     */
    private static class MatchValue {
        /**
         * 维度详情
         */
        private Dimension dimension;
        /**
         * 结果值是否是基础数据
         */
        private boolean baseData;
        /**
         * 实体类型
         */
        private String entityName;
        /**
         * 匹配的值
         */
        private String matchValue;

        /**
         * 基础数据id
         */
        private Long baseDataId;

        /**
         * The rule mapping that produced this value. Its match property type decides which field
         * the provider queries, and its skip-null flag is copied into MatchInfo results.
         */
        MatchMapping matchMapping;

        /**
         * Used for an empty bill value: the match value is the empty string and, with no entity
         * name, the value is not base data.
         */
        public MatchValue(Dimension dimension, MatchMapping matchMapping) {
            this(dimension, matchMapping, "");
        }

        /**
         * Used for plain values: the entity name is empty and the base-data id is null, so
         * baseData ends up false.
         */
        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue) {
            this(dimension, matchMapping, matchValue, "", null);
        }

        /**
         * Derives baseData from the entity name: a non-empty name marks the value for database
         * lookup.
         */
        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue, String entityName, Long baseDataId) {
            this(dimension, matchMapping, matchValue, entityName, EmptyUtil.isNoEmpty(entityName), baseDataId);
        }

        /**
         * Stores every field as given, with no further checks.
         */
        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue, String entityName, boolean baseData, Long baseDataId) {
            this.dimension = dimension;
            this.matchMapping = matchMapping;
            this.baseData = baseData;
            this.entityName = entityName;
            this.matchValue = matchValue;
            this.baseDataId = baseDataId;
        }


        public Dimension getDimension() {
            return dimension;
        }

        public void setDimension(Dimension dimension) {
            this.dimension = dimension;
        }

        public boolean isBaseData() {
            return baseData;
        }

        public void setBaseData(boolean baseData) {
            this.baseData = baseData;
        }

        public String getMatchValue() {
            return matchValue;
        }

        public void setMatchValue(String matchValue) {
            this.matchValue = matchValue;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public MatchMapping getMatchMapping() {
            return matchMapping;
        }

        public void setMatchMapping(MatchMapping matchMapping) {
            this.matchMapping = matchMapping;
        }

        public Long getBaseDataId() {
            return baseDataId;
        }

        public void setBaseDataId(Long baseDataId) {
            this.baseDataId = baseDataId;
        }
    }


    /**
     * 匹配值的成员
     */
    static class MatchValueProvider extends FpmBaseDataProvider {


        /**
         * 基础数据的名称和真正的id列表的映射
         */
        private Map<String, Set<Long>> namePkListMap;


        /**
         * All querying happens here in the constructor, so later calls to getBaseDataListByName
         * read only the maps filled now.
         */
        public MatchValueProvider(List<MatchValue> matchValueList) {
            namePkListMap = new HashMap<>(matchValueList.size());
            initDataMap(matchValueList);
        }

        /**
         * 查询实体的id和名称
         *
         * @param matchValueList
         */
        private void initDataMap(List<MatchValue> matchValueList) {
            // Groups values first by entity name and then by the property the rule matches on.
            // Values are deduplicated, so each entity and property pair costs a single query.
            Map<String, Map<String, Set<String>>> entityNameOrNumberMap = new HashMap<>(16);
            for (MatchValue matchValue : matchValueList) {
                if (!matchValue.isBaseData()) {
                    continue;
                }
                Map<String, Set<String>> nameOrNumberMap = entityNameOrNumberMap.computeIfAbsent(matchValue.getEntityName(), k -> new HashMap<>(4));
                MatchMapping matchMapping = matchValue.getMatchMapping();
                MatchPropType matchPropType = matchMapping.getMatchPropType();
                // Repeated values from different bills collapse into one set entry, which keeps
                // the IN filter small.
                Set<String> values = nameOrNumberMap.computeIfAbsent(matchPropType.getProp(), k -> new HashSet<>(16));
                values.add(matchValue.getMatchValue());
            }
            for (Map.Entry<String, Map<String, Set<String>>> entry : entityNameOrNumberMap.entrySet()) {
                String entityName = entry.getKey();
                Map<String, Set<String>> nameNumberMap = entry.getValue();
                for (Map.Entry<String, Set<String>> nameNumberEntry : nameNumberMap.entrySet()) {
                    String nameNumberEntryKey = nameNumberEntry.getKey();
                    // Selects only id and the matched property. For example, values "A" and "B"
                    // matched by property P in entity E give one query of E for "id,P" filtered by
                    // P in {A, B}.
                    String selectFields = String.join(",", "id", nameNumberEntryKey);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityName, selectFields,
                            new QFilter[]{new QFilter(nameNumberEntryKey, "in", nameNumberEntry.getValue())});
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        // baseDataMap is inherited from FpmBaseDataProvider. Rows are stored per
                        // entity by id, so a row returned for two properties is kept once.
                        Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.computeIfAbsent(entityName, k -> new HashMap<>(16));
                        objectDynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
                        // Ids are indexed by the property's string value without the entity name,
                        // so the same string found in two entities shares one id set;
                        // getBaseDataListByName separates them again.
                        Set<Long> set = namePkListMap.computeIfAbsent(dynamicObject.getString(nameNumberEntryKey), k -> new HashSet<>(8));
                        set.add(dynamicObject.getLong("id"));
                    }
                }

            }
        }


        /**
         * key is compared with the name-or-number strings indexed during initialisation, and
         * entityType must be the same entity name that was queried.
         */
        public List<DynamicObject> getBaseDataListByName(String entityType, Object key) {
            Set<Long> set = this.namePkListMap.get(key);
            if (EmptyUtil.isEmpty(set)) {
                return Collections.emptyList();
            }
            // Returns empty when nothing was loaded for this entity, even if the string matched
            // rows of another entity.
            Map<Object, DynamicObject> objectDynamicObjectMap = this.baseDataMap.get(entityType);
            if (EmptyUtil.isEmpty(objectDynamicObjectMap)) {
                return Collections.emptyList();
            }
            // The id set may hold ids found in other entities under the same string. Mapping
            // through this entity's rows and dropping nulls keeps only rows of entityType.
            return set.stream().map(objectDynamicObjectMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        }

    }

}
