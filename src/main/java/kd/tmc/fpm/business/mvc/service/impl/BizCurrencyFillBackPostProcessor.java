/*
 * For positive plan-execution operations, sets a currency base-data id on each control execution
 * param by resolving the currency name or code held on the business bill. getBizCurrencyValueInfos
 * groups params by match rule into BizCurrencyMatchInfo objects that collect the bill's currency
 * property values. postProcess then groups those objects by the bd_currency field to match on and
 * runs one query per field. setBizCurrencyId writes the matched ids back onto the params. It reads
 * each rule's system from the context, so the systems must already be loaded there.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 业务单据-币种字段准备
 */
public class BizCurrencyFillBackPostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Only positive operation types get a currency id; for any other type the params are left
        // untouched.
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
            return;
        }
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            return;
        }
        List<BizCurrencyMatchInfo> bizCurrencyValueInfos = getBizCurrencyValueInfos(controlContext, controlExecuteParamList);
        // Rules that match on different bd_currency columns (for example name versus number) end
        // up in separate groups, so each group becomes one query on its own column.
        Map<String, List<BizCurrencyMatchInfo>> stringListMap = bizCurrencyValueInfos.stream()
                .collect(Collectors.groupingBy(BizCurrencyMatchInfo::getMatchField));

        // 按照币种名称、编码，找到对应的基础资料
        for (Map.Entry<String, List<BizCurrencyMatchInfo>> entry : stringListMap.entrySet()) {
            String prop = entry.getKey();
            List<BizCurrencyMatchInfo> value = entry.getValue();
            if (EmptyUtil.isEmpty(value)) {
                return;
            }
            // The IN list is the union of distinct bill values across every rule in the group; for
            // example, rule A with {"USD"} and rule B with {"USD","EUR"} give {"USD","EUR"}.
            Set<String> matchedValues = value.stream()
                    .map(BizCurrencyMatchInfo::getMatchedValues)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // The match column is selected along with id so that setBizCurrencyId can group the
            // returned rows by that column's value.
            String selectFields = String.join(",", "id", prop);
            DynamicObjectCollection query = QueryServiceHelper.query("bd_currency", selectFields,
                    new QFilter[]{new QFilter(prop, "in", matchedValues)});
            setBizCurrencyId(value, query, prop);
        }
    }

    /**
     * Resolves each bill value to one bd_currency id, using the rows returned for the column prop,
     * and sets it on every param that carries that value. A value with no matching row takes
     * neither branch, so those params keep whatever bizCurrencyId they already had.
     */
    private void setBizCurrencyId(List<BizCurrencyMatchInfo> bizCurrencyMatchInfoList,
                                  DynamicObjectCollection dbCurrencyColl,
                                  String prop) {
        // 币种名称/编码对应的基础资料
        Map<String, List<DynamicObject>> dbCurrencyInfoGroupMap = dbCurrencyColl.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString(prop)));
        // Indexes the same rows by id, keeping the first row on a duplicate id, so a base-data id
        // taken from the bill can be checked against the queried rows.
        Map<Long, DynamicObject> dbCurrencyInfoMap = dbCurrencyColl.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));

        for (BizCurrencyMatchInfo bizCurrencyMatchInfo : bizCurrencyMatchInfoList) {
            Map<String, List<ControlExecuteParam>> matchedValueMap = bizCurrencyMatchInfo.getMatchedValueMap();
            String matchedProp = bizCurrencyMatchInfo.getMatchedPropName();
            matchedValueMap.forEach((propVal, controlExecuteParams) -> {
                // 每个币种名称，对应的基础资料集合
                List<DynamicObject> currencyInfoList = dbCurrencyInfoGroupMap.getOrDefault(propVal, Collections.emptyList());
                // Exactly one row has this name or code, so every param carrying the value gets
                // that row's id.
                if (currencyInfoList.size() == 1) {
                    // 默认找到币种名称/编码对应的基础资料
                    Long bizCurrencyId = currencyInfoList.get(0).getLong("id");
                    controlExecuteParams.forEach(p -> p.setBizCurrencyId(bizCurrencyId));
                } else if (currencyInfoList.size() > 1) {
                    // 如果有多个，需要根据单据上业务属性定位到具体某个币种，去取他的基础资料id
                    controlExecuteParams.forEach(p -> {
                        // Looks on the bill for the base-data id recorded against the same
                        // property name that supplied the matched value.
                        Optional<Long> baseDataIdOpt = p.getBillBizInfo().getBizProps().stream()
                                .filter(bizProps -> Objects.equals(bizProps.getBizProp(), matchedProp))
                                .map(BizProps::getBaseDataId)
                                .findAny();

                        // The bill's id is used only if it is among the queried rows and that
                        // row's column equals the bill value; otherwise the first row wins.
                        // Example: "Dollar" matches ids 10 and 20; a bill id of 20 gives 20, while
                        // a bill id of 30, or none, gives 10.
                        boolean sameBaseData = baseDataIdOpt.isPresent()
                                && dbCurrencyInfoMap.containsKey(baseDataIdOpt.get())
                                && Objects.equals(propVal, dbCurrencyInfoMap.get(baseDataIdOpt.get()).getString(prop));
                        Long bizCurrencyId = sameBaseData ? baseDataIdOpt.get() : Long.valueOf(currencyInfoList.get(0).getLong("id"));
                        p.setBizCurrencyId(bizCurrencyId);
                    });
                }
            });
        }
    }

    /**
     * Builds one BizCurrencyMatchInfo per match rule id, reusing it for every param that shares
     * the rule. Each one collects that rule's bill currency values, mapped to the params that
     * carry them.
     */
    private List<BizCurrencyMatchInfo> getBizCurrencyValueInfos(ControlContext controlContext,
                                                                List<ControlExecuteParam> controlExecuteParamList) {
        // k=匹配规则id，v= 主币种对应的匹配属性信息，单据属性字段，已经业务单据的币种名称/编码的 附属性集合 结构
        Map<Long, BizCurrencyMatchInfo> map = new HashMap<>(controlExecuteParamList.size());

        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // Needs the rule's system in the context; ControlContextFillBackPostProcessor adds the
            // systems, and this processor's order of Integer.MAX_VALUE places it after that one's
            // -90.
            Dimension currencyDim = controlContext.getSystem(matchRule.getSystemId())
                    .getMainDimensionByDimType(DimensionType.CURRENCY);
            // The first mapping on the system's main currency dimension defines the match. When
            // the rule has none, the lambda returns null, and computeIfAbsent stores nothing for
            // that rule.
            BizCurrencyMatchInfo bizCurrencyMatchInfo = map.computeIfAbsent(matchRule.getId(), k -> {
                Optional<MatchMapping> first = matchRule.getMappings().stream()
                        .filter(m -> Objects.equals(currencyDim.getId(), m.getDimId()))
                        .findFirst();
                return first.map(matchMapping -> new BizCurrencyMatchInfo(matchRule.getId(), matchMapping))
                        .orElse(null);
            });
            // A rule without a currency-dimension mapping gets no currency fill, so its params are
            // skipped.
            if (bizCurrencyMatchInfo == null) {
                continue;
            }
            bizCurrencyMatchInfo.addMatchedValue(controlExecuteParam);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Links one match rule's currency mapping to the bill values found on its params. matchField
     * is the bd_currency column to search, and matchedPropName is the bill property to read.
     */
    static class BizCurrencyMatchInfo {

        /**
         * 匹配规则id
         */
        private final Long matchRuleId;

        /**
         * 匹配到的主币种维度字段名称，比如name、number
         */
        private final String matchField;

        /**
         * 匹配的单据属性字段，这里是币种名称、编码等
         */
        private final String matchedPropName;

        /**
         * 业务单据上币种名称、编码等附属性值，每个值可能会对应多个 匹配结果配置
         */
        private final Map<String, List<ControlExecuteParam>> matchedValueMap;

        /**
         * The bd_currency column comes from the mapping's match prop type, and the bill property
         * comes from its biz prop; the value map starts empty and is filled by addMatchedValue.
         */
        public BizCurrencyMatchInfo(Long matchRuleId, MatchMapping matchMapping) {
            this.matchRuleId = matchRuleId;
            this.matchField = matchMapping.getMatchPropType().getProp();
            this.matchedPropName = matchMapping.getBizProp();
            this.matchedValueMap = new HashMap<>(16);
        }

        public Long getMatchRuleId() {
            return matchRuleId;
        }

        public String getMatchField() {
            return matchField;
        }

        public String getMatchedPropName() {
            return matchedPropName;
        }

        /**
         * Returns the live key view of matchedValueMap, so the set reflects any values added
         * later.
         */
        public Set<String> getMatchedValues() {
            return matchedValueMap.keySet();
        }

        /**
         * Indexes the param under every non-empty string value of its bill props named
         * matchedPropName. A param with two such props is listed under both values, and empty
         * values are dropped.
         */
        public void addMatchedValue(ControlExecuteParam controlExecuteParam) {
            List<BizProps> bizProps = controlExecuteParam.getBillBizInfo().getBizProps();
            bizProps.stream()
                    .filter(bp -> Objects.equals(matchedPropName, bp.getBizProp()))
                    .map(BizProps::getValue)
                    .map(StringHelper::getStringValue)
                    .filter(EmptyUtil::isNoEmpty)
                    .forEach(v -> matchedValueMap.computeIfAbsent(v, k -> new ArrayList<>(16))
                            .add(controlExecuteParam));
        }

        public Map<String, List<ControlExecuteParam>> getMatchedValueMap() {
            return matchedValueMap;
        }
    }

    @Override
    public int getOrder() {
        // 最后执行
        return Integer.MAX_VALUE;
    }

}
