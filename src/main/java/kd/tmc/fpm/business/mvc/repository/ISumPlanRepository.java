/*
 * Loads and saves the records behind plan summing. These are sum parameter configs per scheme and
 * system or per snapshot id, inner-cancel rules and records, sum plan records, and approved-amount
 * records with per-org detail. Saves return ids, booleans or an FpmOperateResult depending on the
 * overload, and countSumPlan returns a SumPlanRecordCount for one scheme.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface ISumPlanRepository {

    SumPlanParamConfig loadSumConfigBySystem(Long schemeId, Long systemId);

    List<SumPlanParamConfig> loadSumConfigBySystem(Long schemeId);

    /**
     * The autoSum flag is passed along with the system ids, and the plural-named variant below
     * takes several scheme ids instead of one.
     */
    List<SumPlanParamConfig> loadSumConfigBySystem(Long schemeId, Collection<Long> systemIds, boolean autoSum);

    List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> schemeIds, Collection<Long> systemIds, boolean autoSum);

    SumPlanParamConfig getSumPlanParamConfigBySnapshotId(Long snapshotId);

    List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam innerCancelRuleParam);

    List<InnerCancelRule> loadInCancelRuleBySystem(Long schemeId);

    Long saveSumPlanRecord(SumPlanRecord sumPlanRecord);

    List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecordList);

    SumPlanRecord loadSumPlanRecord(Long sumPlanId);

    List<SumPlanRecord> loadSumPlanRecord(Collection<Long> bodySystemIds, Long schemeId);

    List<SumPlanRecord> loadSumPlanRecordForLinkSearchSubReport(Collection<Long> sumSystemIds, Long schemeId);

    SumPlanRecord loadSumPlanRecord(Long schemeId, Long systemId);

    List<SumPlanRecord> loadSumPlanRecord(List<Long> systemIds);
    boolean saveInnerCancelRecord(InnerCancelRecord innerCancelRecord);

    void batchSaveInnerCancleRecord(List<InnerCancelRecord> innerCancelRecords);

    List<InnerCancelRecord> loadInCRecordBySumId(Long sumPlanId);

    ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId);

    boolean existApprovedRecord(Long sumPlanId, Collection<Long> orgIds);

    List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> sumPlanIds, List<Long> orgIds);

    int deleteInnerCancleRecordBySumPlanId(Long sumPlanId);

    /**
     * Takes budget periods and a loadAmountDetail flag on top of the sum plan id, unlike the
     * one-argument overload above.
     */
    ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId, List<Long> budgetPeriods, boolean loadAmountDetail);

    /**
     * onlySumOrg is a boxed Boolean here and in loadApprovedAmtBySumIds, so a caller can pass
     * null, and how null is treated depends on the implementation.
     */
    List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long sumPlanId, Long orgId, Boolean onlySumOrg);

    List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> sumPlanIds, Boolean onlySumOrg);

    FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord);

    Long save(SumPlanRecord sumPlanRecord);

    SumPlanRecord load(Long sumPlanId);

    SumPlanRecordCount countSumPlan(Long schemeId);
}
