/*
 * Declares the contract for resolving a report's summary parameter configuration, from the
 * snapshot bound to the report or from the newest config for its system and report type. It also
 * covers creating snapshots, binding them to reports and loading snapshot tree rows.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;

public interface ISummaryConfigService {

    SumPlanParamConfig getSummaryParamConfig(Long reportId);

    SumPlanParamConfig getSummaryParamConfig(Report report);

    /**
     * Like getSummaryParamConfig, but a summary report's snapshot config is pruned of leaf
     * organizations it does not summarize from a child report.
     */
    SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Long reportId);

    SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Report report);

    SumPlanParamConfigSnapshot getSummaryParamConfigSnapshot(Long snapshotId);

    List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeIds);

    /**
     * 按体系加载最新可用的汇总参数配置
     * @param systemId
     * @param reportTypeId
     */
    SumPlanParamConfig getNewestEnableSummaryParamConfig(Long systemId, Long reportTypeId);

    /**
     * 生成汇总参数配置快照
     * @param sumPlanParamConfig
     * @return 汇总参数配置快照主键
     */
    Long generateSnapshot(SumPlanParamConfig sumPlanParamConfig);

    /**
     * 更新报表的汇总参数配置快照
     * @param configSnapshotId
     * @param reportIds
     */
    void syncSnapshotToReport(Long configSnapshotId, Collection<Long> reportIds);

    /**
     * Returns snapshot tree rows for the given snapshot ids, with children linked by parent
     * organization.
     */
    List<SumPlanParamConfigInfo> loadConfigInfoByIdList(List<Long> snapshotIdList);
}
