/*
 * A summary report: a Report that also keeps the records of which plan reports have been summed
 * into it (or withdrawn from it) and their status.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;

/**
 * 汇总表
 */
public class SumPlanReport extends Report {

    private static final long serialVersionUID = 1L;

    //已汇总的下级编制表记录
    private List<SunReportSumRecord> sunReportSumRecordList;

    //是否内部抵消后
    private Boolean innerOffset;

    private BillStatus recordBillStatus;

    public List<SunReportSumRecord> getSunReportSumRecordList() {
        return sunReportSumRecordList;
    }

    public void setSunReportSumRecordList(List<SunReportSumRecord> sunReportSumRecordList) {
        this.sunReportSumRecordList = sunReportSumRecordList;
    }

    /**
     * One plan report summed into this summary report, with its summary status.
     */
    public static class SunReportSumRecord implements Serializable {

        private Long id;

        //下级编制表id
        private Long sunReportId;

        private SunReportSumStatus sumStatus;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getSunReportId() {
            return sunReportId;
        }

        public void setSunReportId(Long sunReportId) {
            this.sunReportId = sunReportId;
        }

        public SunReportSumStatus getSumStatus() {
            return sumStatus;
        }

        public void setSumStatus(SunReportSumStatus sumStatus) {
            this.sumStatus = sumStatus;
        }
    }

    public void setInnerOffset(Boolean innerOffset) {
        this.innerOffset = innerOffset;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }
}
