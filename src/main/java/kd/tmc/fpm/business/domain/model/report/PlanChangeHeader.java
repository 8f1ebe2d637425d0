/*
 * Options for the plan change record report: which reference indexes to show, which detail periods
 * may be adjusted, and whether to show adjusted subjects or export for mobile. Both flags default
 * to false, and both lists are null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

/**
 * 计划的变更记录报表的参数
 * */
public class PlanChangeHeader implements Serializable {

    /**
     * Fixed serialVersionUID, so serialized instances stay readable as long as the fields are
     * compatible.
     */
    private static final long serialVersionUID = -2091461622510282130L;

    /**
     * 参考指标
     * */
    private List<PlanChangeReferIndex> referIndexS;

    /**
     * 可调整期间
     * */
    private List<Long> detailPeriods;

    /**
     * 展示调整科目
     * */
    private boolean showAdjustSubjects = false;

    /**
     * 移动端导出
     */
    private boolean isMobExport = false;

    public boolean isMobExport() {
        return isMobExport;
    }

    public void setMobExport(boolean mobExport) {
        isMobExport = mobExport;
    }

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }

    /**
     * Uses a get-style name for the boolean rather than is-style.
     */
    public boolean getShowAdjustSubjects() {
        return showAdjustSubjects;
    }

    public void setShowAdjustSubjects(boolean showAdjustSubjects) {
        this.showAdjustSubjects = showAdjustSubjects;
    }
}
