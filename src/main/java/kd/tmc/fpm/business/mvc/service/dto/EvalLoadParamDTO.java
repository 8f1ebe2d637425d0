/*
 * Parameters for loading an approved-amount (evaluation) record: the summary record, the summary
 * org, system, report type and the summary report data ids.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Plain serializable holder: every field starts null and each setter stores its argument as given,
 * with no checks or copying.
 */
public class EvalLoadParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sumRecordId;

    private Long sumOrgId;

    private Long systemId;

    private Long reportTypeId;

    /**
     * Report data ids are kept as strings here, unlike the Long ids of the other fields, so
     * readers expecting numbers must parse each entry.
     */
    private List<String> reportDataIdList;

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public void setSumOrgId(Long sumOrgId) {
        this.sumOrgId = sumOrgId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<String> getReportDataIdList() {
        return reportDataIdList;
    }

    /**
     * The list reference is stored, so later changes the caller makes to it show through
     * getReportDataIdList.
     */
    public void setReportDataIdList(List<String> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }
}
