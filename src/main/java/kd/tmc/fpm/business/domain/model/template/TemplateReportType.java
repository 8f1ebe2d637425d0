/*
 * One report (period) type a template is used for: the report type id, the report type it takes
 * reference data from and the metric positions shown as reference, its auxiliary fields, and whether
 * its roll periods carry detail periods.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * 模板报表类型
 */
public class TemplateReportType implements Serializable {

    private Long reportTypeId;

    //参考的报表类型
    private Long referenceReportTypeId;

    //参考的度量位置
    private List<MetricMember> referencePosList = new ArrayList<>(0);

    //辅助字段
    private List<AuxiliaryField> auxiliaryFieldList = new ArrayList<>(0);

    //滚动期间包含明细期间
    private boolean rollContainsDetail;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public List<MetricMember> getReferencePosList() {
        return referencePosList;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return auxiliaryFieldList;
    }

    public boolean isRollContainsDetail() {
        return rollContainsDetail;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    public void setRollContainsDetail(boolean rollContainsDetail) {
        this.rollContainsDetail = rollContainsDetail;
    }
}
