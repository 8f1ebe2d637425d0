/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;

public class SumPlanInfo implements Serializable {
    /*GEN*/
    private ApprovedAmountRecord approvedAmountRecord;
    private /*?*/Map<Long, Map<Long, BigDecimal>> currencyRateMap;
    private List<InnerCancelRecord> innerCancelRecordList;
    private /*?*/QueryIndexInfo<Long, ReportData> queryIndexInfo;
    private List<ReportData> relationDataList;
    private /*?*/Report report;
    private /*?*/DimMember sumOrgMember;
    private /*?*/SumPlanHeader sumPlanHeader;
    private /*?*/FundPlanSystem system;

    public ApprovedAmountRecord getApprovedAmountRecord() {
        return approvedAmountRecord;
    }

    public void setApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord) {
        this.approvedAmountRecord = approvedAmountRecord;
    }

    public /*?*/Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        return currencyRateMap;
    }

    public List<InnerCancelRecord> getInnerCancelRecordList() {
        return innerCancelRecordList;
    }

    public void setInnerCancelRecordList(List<InnerCancelRecord> innerCancelRecordList) {
        this.innerCancelRecordList = innerCancelRecordList;
    }

    public /*?*/QueryIndexInfo<Long, ReportData> getQueryIndexInfo() {
        return queryIndexInfo;
    }

    public List<ReportData> getRelationDataList() {
        return relationDataList;
    }

    public void setRelationDataList(List<ReportData> relationDataList) {
        this.relationDataList = relationDataList;
    }

    public /*?*/Report getReport() {
        return report;
    }

    public /*?*/DimMember getSumOrgMember() {
        return sumOrgMember;
    }

    public /*?*/SumPlanHeader getSumPlanHeader() {
        return sumPlanHeader;
    }

    public /*?*/FundPlanSystem getSystem() {
        return system;
    }
//OTHER method builder()  ||  SumPlanInfo sumPlanInfo = SumPlanInfo.builder() || .builder()
//OTHER method rebuildIndex()  ||  sumPlanInfo.rebuildIndex();
}
