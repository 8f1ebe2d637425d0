/*
 * A summary parameter config of a system: its report types, whether submitting is allowed, and its
 * org tree entries.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

/**
 * 汇总参数配置
 */
public class SumPlanParamConfig implements Serializable {

    /**
     * Config id. Like number and systemId, it is null until set.
     */
    private Long id;

    private String number;

    /**
     * Id of the system this config belongs to.
     */
    private Long systemId;

    //适用编报类型
    private List<Long> reportPeriodTypeIdS;

    /**
     * A primitive, so it reads false until setAllowSubmit(true) is called.
     */
    private boolean allowSubmit;

    /**
     * Org tree entries of this config. An entry's subtree can be walked with
     * SumPlanParamConfigInfo.getAllChildren.
     */
    private List<SumPlanParamConfigInfo> configInfoList;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getSystemId() {
        return systemId;
    }

    /**
     * Returned as held, not copied, so edits through the returned list change this config.
     */
    public List<Long> getReportPeriodTypeIdS() {
        return reportPeriodTypeIdS;
    }

    public boolean isAllowSubmit() {
        return allowSubmit;
    }

    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setAllowSubmit(boolean allowSubmit) {
        this.allowSubmit = allowSubmit;
    }

    public void setReportPeriodTypeIdS(List<Long> reportPeriodTypeIdS) {
        this.reportPeriodTypeIdS = reportPeriodTypeIdS;
    }

    public void setConfigInfoList(List<SumPlanParamConfigInfo> configInfoList) {
        this.configInfoList = configInfoList;
    }
}
