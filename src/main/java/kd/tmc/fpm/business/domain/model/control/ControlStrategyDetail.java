/*
 * One subject line of a control strategy: the subject, its parent subject, and the detail and
 * optional dimensions it is controlled by.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlStrategyDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long subjectId;

    private Long parentId;

    /**
     * 按明细维度控制的维度id
     */
    private List<Long> detailDimIds;

    /**
     * 可参与控制的维度id
     */
    private List<Long> optionalDimIds;

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public List<Long> getDetailDimIds() {
        return detailDimIds;
    }

    public void setDetailDimIds(List<Long> detailDimIds) {
        this.detailDimIds = detailDimIds;
    }

    public List<Long> getOptionalDimIds() {
        return optionalDimIds;
    }

    public void setOptionalDimIds(List<Long> optionalDimIds) {
        this.optionalDimIds = optionalDimIds;
    }
}
