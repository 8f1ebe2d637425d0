/*
 * One row of a dimension-member mapping: a business base-data id (and optional assist base-data
 * id) that maps to a dimension member.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

public class MappingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务基础资料id
     */
    private Long mainId;

    /**
     * 辅助基础资料id
     */
    private Long assistId;

    /**
     * 维度成员id
     */
    private Long memberId;

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getAssistId() {
        return assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
