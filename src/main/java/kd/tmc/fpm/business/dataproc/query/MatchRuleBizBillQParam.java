/*
 * Parameters of a match-rule business bill query: the bill entity, the rule's saved base
 * condition, the values to match per bill field with each field's match type, the dimension
 * member mappings and optional member ids per field, the assist field of each field, and the
 * extra fields to select (the query service adds to these).
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * 取数规则业务单据查询参数
 */
public class MatchRuleBizBillQParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 业务单据实体
    private String entityType;

    // 基础过滤条件
    private String baseCondition;

    // 业务字段 -> 取值范围
    private Map<String, List<Object>> bizPropNameAndVal;

    // 业务字段 -> 匹配类型
    private Map<String, MatchPropType> bizPropAndPropType;

    // 业务字段 -> 维度成员映射
    private Map<String, DimMemberMapping> bizPropAndDimMemberMapping;

    // 业务字段 -> 辅助业务字段
    private Map<String, String> bizPropAndAssistBizProp;

    // 业务字段 -> 维度成员映射可选成员
    private Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap;

    // 其他查询字段
    private List<String> otherQueryPropS;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBaseCondition() {
        return baseCondition;
    }

    public void setBaseCondition(String baseCondition) {
        this.baseCondition = baseCondition;
    }

    public Map<String, List<Object>> getBizPropNameAndVal() {
        return bizPropNameAndVal;
    }

    public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
        this.bizPropNameAndVal = bizPropNameAndVal;
    }

    public Map<String, MatchPropType> getBizPropAndPropType() {
        return bizPropAndPropType;
    }

    public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
        this.bizPropAndPropType = bizPropAndPropType;
    }

    public Map<String, DimMemberMapping> getBizPropAndDimMemberMapping() {
        return bizPropAndDimMemberMapping;
    }

    public void setBizPropAndDimMemberMapping(Map<String, DimMemberMapping> bizPropAndDimMemberMapping) {
        this.bizPropAndDimMemberMapping = bizPropAndDimMemberMapping;
    }

    public Map<String, String> getBizPropAndAssistBizProp() {
        return bizPropAndAssistBizProp;
    }

    public void setBizPropAndAssistBizProp(Map<String, String> bizPropAndAssistBizProp) {
        this.bizPropAndAssistBizProp = bizPropAndAssistBizProp;
    }

    public Map<String, List<Long>> getBizPropDimMemberMappingOptionalValMap() {
        return bizPropDimMemberMappingOptionalValMap;
    }

    public void setBizPropDimMemberMappingOptionalValMap(Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap) {
        this.bizPropDimMemberMappingOptionalValMap = bizPropDimMemberMappingOptionalValMap;
    }

    public List<String> getOtherQueryPropS() {
        return otherQueryPropS;
    }

    public void setOtherQueryPropS(List<String> otherQueryPropS) {
        this.otherQueryPropS = otherQueryPropS;
    }
}
