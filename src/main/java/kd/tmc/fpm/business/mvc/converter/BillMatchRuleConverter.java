/*
 * Converts stored bill match-rule records into BillMatchRule models. The batch method runs each
 * record through the single converter and keeps the non-null results. The single converter first
 * copies the header fields, then turns each entry row into a MatchMapping. Each row's
 * dimension-member mapping is looked up in a caller-supplied map keyed by mapping id, which the
 * caller must fill before converting.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;

/**
 * description: 单据matchRule配置转换
 *
 */
public class BillMatchRuleConverter {

    private static final Log logger = LogFactory.getLog(BillMatchRuleConverter.class);

    public static List<BillMatchRule> batchConvertToBillMatchRule(DynamicObject[] matchRules, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        // Null records produce no rule, so the returned list can be shorter than the input array.
        List<BillMatchRule> matchRuleList = new ArrayList<>(matchRules.length);
        for (DynamicObject matchRuleDy : matchRules) {
            BillMatchRule matchRule = singleConvertToBillMatchRule(matchRuleDy, memberMappingInfoMaps);
            if (matchRule != null) {
                matchRuleList.add(matchRule);
            }
        }
        return matchRuleList;
    }

    public static BillMatchRule singleConvertToBillMatchRule(DynamicObject matchRuleDy, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        if (matchRuleDy == null) {
            return null;
        }
        BillMatchRule matchRule = new BillMatchRule();
        Long id = matchRuleDy.getLong("id");
        // When the "id" field reads 0, the id is taken instead from the primary key's string form,
        // parsed as a long.
        if(id.equals(0L)) {
            id = Long.valueOf(matchRuleDy.getPkValue().toString());
        }
        matchRule.setId(id);
        matchRule.setSystemId(matchRuleDy.getLong(String.join(".", "bodysys", "id")));
        matchRule.setName(matchRuleDy.getString("name"));
        matchRule.setNumber(matchRuleDy.getString("number"));
        matchRule.setEntityType(matchRuleDy.getString("businessbill.number"));
        matchRule.setExtraCondition(matchRuleDy.getString("abnormalcondition_real_TAG"));
        matchRule.setMappingEntryNumber(matchRuleDy.getString("linkentity"));
        matchRule.setApplyCondition(matchRuleDy.getString("applycondition_real_TAG"));
        matchRule.setEnable(matchRuleDy.getBoolean("enable"));

        DynamicObjectCollection mappingEntrys = matchRuleDy.getDynamicObjectCollection("entryentity");
        // Stays null rather than an empty list when the record has no entry rows, so readers of
        // getMappings must handle null.
        List<MatchMapping> matchMappings = null;
        if (null != mappingEntrys && mappingEntrys.size() > 0) {
            matchMappings = new ArrayList<>(mappingEntrys.size());
            for (DynamicObject mappingEntryDy : mappingEntrys) {
                MatchMapping matchMapping = new MatchMapping();
                matchMapping.setDimId(mappingEntryDy.getLong(String.join(".", "entry_dimensiondetail", "id")));
                matchMapping.setBizProp(mappingEntryDy.getString("entry_businessbillfield"));
                matchMapping.setAssistBizProp(mappingEntryDy.getString("entry_secondbusinessbill"));
                matchMapping.setSkipNullVal(mappingEntryDy.getBoolean("entry_allowempty"));
                // A row with no member-map reference, or whose id is absent from the map, gets a
                // null dimMapping.
                DimMemberMapping dimMemberMappingLst = Optional.ofNullable(mappingEntryDy.getDynamicObject("entry_dimensionmembermap"))
                        .map(o -> getMemberMMappingById(memberMappingInfoMaps, o.getPkValue())).orElseGet(() -> null);
                String matchProp = mappingEntryDy.getString("entry_matchprop");
                if (EmptyUtil.isNotEmpty(matchProp)) {
                    matchMapping.setMatchPropType(MatchPropType.getByNumber(matchProp));
                }
                matchMapping.setDimMapping(dimMemberMappingLst);
                // Codes other than EQUALS and CONTAINS leave the match type unset on the mapping.
                String mapRelation = mappingEntryDy.getString("entry_maprelation");
                if(MatchRuleMapRelationEnum.EQUALS.getCode().equals(mapRelation)) {
                    matchMapping.setMatchType(ControlMatchType.EQUALS);
                }else if(MatchRuleMapRelationEnum.CONTAINS.getCode().equals(mapRelation)) {
                    matchMapping.setMatchType(ControlMatchType.CONTAIN);
                }

                matchMappings.add(matchMapping);

            }
        }

        matchRule.setMappings(matchMappings);
        //控制单据匹配规则
        return matchRule;
    }

    private static DimMemberMapping getMemberMMappingById(Map<Long, List<DimMemberMapping>> memberMappingInfoMaps, Object memberId) {
        // Only the first mapping in the list is used. A missing or empty list yields null.
        List<DimMemberMapping> dimMemberMappings = memberMappingInfoMaps.get(memberId);
        if (dimMemberMappings == null || dimMemberMappings.size() == 0) {
            return null;
        }
        return dimMemberMappings.get(0);
    }

}
