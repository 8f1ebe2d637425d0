/*
 * Collects, per report data row, the lock and actual amount differences a control run is going to
 * write, so they can be saved in one batch. A row is registered by init (with its system) and
 * each update adds to its difference; getUpdateData lists every registered row with its differences.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 控制金额缓存
 */
public class ControlAmountCache implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 报表数据id -> 金额差异
     */
    private Map<Long, AmountInfo> amountInfoMap = new LinkedHashMap<>(16);

    public void init(ReportData reportData, Long systemId) {
        amountInfoMap.computeIfAbsent(reportData.getId(), id -> new AmountInfo(id, systemId));
    }

    public void init(List<ReportData> reportDataList, Long systemId) {
        for (ReportData reportData : reportDataList) {
            init(reportData, systemId);
        }
    }

    /**
     * Adds amount to the row's lock (pre-occupied) amount difference.
     */
    public void updateLockAmount(Long reportDataId, BigDecimal amount) {
        AmountInfo info = amountInfoMap.computeIfAbsent(reportDataId, id -> new AmountInfo(id, null));
        info.setLockDiffAmt(info.getLockDiffAmt().add(amount));
    }

    /**
     * Adds amount to the row's actual (executed) amount difference.
     */
    public void updateActAmount(Long reportDataId, BigDecimal amount) {
        AmountInfo info = amountInfoMap.computeIfAbsent(reportDataId, id -> new AmountInfo(id, null));
        info.setActDiffAmt(info.getActDiffAmt().add(amount));
    }

    /**
     * @return 已登记报表数据的金额差异（差异可为0），按登记顺序；返回新列表
     */
    public List<AmountInfo> getUpdateData() {
        return new ArrayList<>(amountInfoMap.values());
    }

    /**
     * 单条报表数据的金额差异
     */
    public static class AmountInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long reportDataId;

        private Long systemId;

        /**
         * 预占金额差异
         */
        private BigDecimal lockDiffAmt = BigDecimal.ZERO;

        /**
         * 执行金额差异
         */
        private BigDecimal actDiffAmt = BigDecimal.ZERO;

        public AmountInfo(Long reportDataId, Long systemId) {
            this.reportDataId = reportDataId;
            this.systemId = systemId;
        }

        public Long getReportDataId() {
            return reportDataId;
        }

        public Long getSystemId() {
            return systemId;
        }

        public BigDecimal getLockDiffAmt() {
            return lockDiffAmt;
        }

        public void setLockDiffAmt(BigDecimal lockDiffAmt) {
            this.lockDiffAmt = lockDiffAmt;
        }

        public BigDecimal getActDiffAmt() {
            return actDiffAmt;
        }

        public void setActDiffAmt(BigDecimal actDiffAmt) {
            this.actDiffAmt = actDiffAmt;
        }
    }
}
