/*
 * One row of a bill match rule: which bill field (and assist field) gives the value of which
 * dimension, how it is compared, and the member mapping to translate it.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * Plain holder with no logic of its own: nothing here checks that dimId agrees with the dimId of
 * dimMapping, or that bizProp is set before a row is used.
 */
public class MatchMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id（主维度或明细维度）
     */
    private Long dimId;

    /**
     * 业务单据字段
     */
    private String bizProp;

    /**
     * 辅助业务单据字段
     */
    private String assistBizProp;

    /**
     * 字段为空时跳过
     */
    private boolean skipNullVal;

    /**
     * Both enums are only stored here; how each value steers the comparison is decided by the code
     * that reads this row, not by this class.
     */
    private MatchPropType matchPropType;

    private ControlMatchType matchType;

    /**
     * 维度成员映射，可为空
     */
    private DimMemberMapping dimMapping;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public String getAssistBizProp() {
        return assistBizProp;
    }

    public void setAssistBizProp(String assistBizProp) {
        this.assistBizProp = assistBizProp;
    }

    /**
     * skipNullVal is a primitive, so a row whose setter is never called reads false and does not
     * skip empty bill fields.
     */
    public boolean isSkipNullVal() {
        return skipNullVal;
    }

    public void setSkipNullVal(boolean skipNullVal) {
        this.skipNullVal = skipNullVal;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public void setMatchPropType(MatchPropType matchPropType) {
        this.matchPropType = matchPropType;
    }

    public ControlMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(ControlMatchType matchType) {
        this.matchType = matchType;
    }

    /**
     * Returns null when the row has no member mapping, so callers must check before reading its
     * mapping rows.
     */
    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    /**
     * Replaces the whole mapping object; the instance passed in is shared with the caller, not
     * copied.
     */
    public void setDimMapping(DimMemberMapping dimMapping) {
        this.dimMapping = dimMapping;
    }
}
