/*
 * The input of one internal offset run for a rule: the summary plan record, the offset rule and the
 * groups of data it offsets.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.io.Serializable;
import java.util.List;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;

public class InternalOffsetParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 汇总记录id
    private Long sumPlanRecordId;

    // 抵消规则
    private InnerCancelRule innerCancelRule;

    // 抵消数据分组
    private List<InternalOffsetGroupData> groupDatas;

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public InnerCancelRule getInnerCancelRule() {
        return innerCancelRule;
    }

    public void setInnerCancelRule(InnerCancelRule innerCancelRule) {
        this.innerCancelRule = innerCancelRule;
    }

    public List<InternalOffsetGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<InternalOffsetGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }
}
