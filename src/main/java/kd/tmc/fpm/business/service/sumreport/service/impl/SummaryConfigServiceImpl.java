/*
 * Implements the summary config service on top of the sum plan repository, the data save service
 * and direct queries. An enabled report that carries a snapshot id reads its config from that
 * snapshot, and every other report gets the newest config for its system and report period type.
 * The pruning variant then trims a summary report's snapshot config down to the organizations it
 * actually summarizes. generateSnapshot saves a copy of a config and returns its id, which
 * syncSnapshotToReport can then write onto reports. loadConfigInfoByIdList rebuilds snapshot tree
 * rows and links them into parent and child nodes.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.helper.ReportPlanSumHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.CollectionUtils;

public class SummaryConfigServiceImpl implements ISummaryConfigService {

    private static Log logger = LogFactory.getLog(SummaryConfigServiceImpl.class);
    private ISumPlanRepository iSumPlanRepository;
    private IDataSaveService iDataSaveService;

    /**
     * Both collaborators are fetched from the service factory once per instance, so every method
     * of an instance works with the same repository and save service.
     */
    public SummaryConfigServiceImpl() {
        this.iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
        this.iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        return ReportPlanSumHelper.getSummaryParamConfig(reportId);
    }

    /**
     * Asserts the report, its status, system id and report period type, each with a localized
     * message naming the report number, before choosing a source. Only an ENABLE report with a
     * non-empty snapshot id is read from its snapshot. Any other status, or a missing snapshot id,
     * falls back to the newest config for the system and period.
     */
    @Override
    public SumPlanParamConfig getSummaryParamConfig(Report report) {
        FpmAssertUtil.isNotNull(report, ResManager.loadKDString("报表不存在。", "SummaryConfigServiceImpl_1", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotNull(report.getReportStatus(), String.format(ResManager.loadKDString("报表“%1$s”的报表状态不存在。", "SummaryConfigServiceImpl_2", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getSystemId(), String.format(ResManager.loadKDString("报表“%1$s”的体系ID不存在。", "SummaryConfigServiceImpl_3", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getReportPeriodType(), String.format(ResManager.loadKDString("报表“%1$s”的编报类型不存在。", "SummaryConfigServiceImpl_4", "tmc-fpm-business", new Object[0]), report.getNumber()));
        if(report.getReportStatus() == ReportStatus.ENABLE && !EmptyUtil.isEmpty(report.getSumParamConfigSnapshotId())){
            // version for snapshot
            return this.iSumPlanRepository.getSumPlanParamConfigBySnapshotId(report.getSumParamConfigSnapshotId());
        }
        else{
            // version for latest
            return this.iSumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
        }
    }

    /**
     * Loads a simple report by id and asserts it exists, with a message containing the id, then
     * delegates to the Report overload.
     */
    @Override
    public SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Long reportId) {
        Report report = ReportPlanSumHelper.loadSimpleReport(reportId);
        FpmAssertUtil.isNotNull(report, String.format(ResManager.loadKDString("ID“%1$s”的报表不存在。", "SummaryConfigServiceImpl_0", "tmc-fpm-business", new Object[0]), reportId));
        return getSummaryParamConfigWithoutNoneUpperSumOrg(report);
    }

    /**
     * Uses the same checks and source choice as getSummaryParamConfig. Pruning happens only on the
     * snapshot path and only for SumPlanReport instances, while the latest-config path returns the
     * config as loaded.
     */
    @Override
    public SumPlanParamConfig getSummaryParamConfigWithoutNoneUpperSumOrg(Report report) {
        FpmAssertUtil.isNotNull(report, ResManager.loadKDString("报表不存在。", "SummaryConfigServiceImpl_1", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotNull(report.getReportStatus(), String.format(ResManager.loadKDString("报表“%1$s”的报表状态不存在。", "SummaryConfigServiceImpl_2", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getSystemId(), String.format(ResManager.loadKDString("报表“%1$s”的体系ID不存在。", "SummaryConfigServiceImpl_3", "tmc-fpm-business", new Object[0]), report.getNumber()));
        FpmAssertUtil.isNotNull(report.getReportPeriodType(), String.format(ResManager.loadKDString("报表“%1$s”的编报类型不存在。", "SummaryConfigServiceImpl_4", "tmc-fpm-business", new Object[0]), report.getNumber()));
        if(report.getReportStatus() == ReportStatus.ENABLE && !EmptyUtil.isEmpty(report.getSumParamConfigSnapshotId())){
            // version for snapshot
            SumPlanParamConfig sumPlanParamConfig = this.iSumPlanRepository.getSumPlanParamConfigBySnapshotId(report.getSumParamConfigSnapshotId());
            // Example: snapshot nodes A (root), B under A with org 2, and C under A with org 3,
            // where the report summed one child report whose org is 2. The collected set is {3},
            // so C is removed from the list and from A's children, leaving A with only B.
            if(report instanceof SumPlanReport){
                SumPlanReport sumPlanReport = (SumPlanReport)report;
                // 获取自己汇总的下级报表ID集
                Set<Long> upperSumReportIdSet = sumPlanReport.getSunReportSumRecordList().stream().filter(i -> i.getSumStatus() == SunReportSumStatus.SUM)
                        .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
                // 根据上述下级报表ID集获取下级报表的组织
                DynamicObjectCollection upperSumReportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", "id", "reportorg.id"),
                        new QFilter[]{new QFilter("id", "in", upperSumReportIdSet)});
                // 下级报表的组织ID集
                Set<Long> upperSumReportOrgIdSet = upperSumReportDyColl.stream().map(dy -> dy.getLong("reportorg.id")).collect(Collectors.toSet());
                // 快照中的当前组织是叶子结点，且不是自己汇总的下级报表的组织，收集这种无下级汇总的组织ID集
                List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = sumPlanParamConfig.getConfigInfoList();
                // A node is marked only when it is not a summary audit node, has a parent, has no
                // children, and its org is not the org of any child report with status SUM. Roots
                // and nodes that have children are never marked.
                Set<Long> nonUpperSumLeafReportOrgIdSet = sumPlanParamConfigInfoList.stream()
                        .filter(item -> !item.isSumAuditNode())
                        .filter(item -> EmptyUtil.isNoEmpty(item.getParentId()))
                        .filter(item -> EmptyUtil.isEmpty(item.getChildren()))
                        .filter(item -> !upperSumReportOrgIdSet.contains(item.getOrgMemberId()))
                        .map(SumPlanParamConfigInfo::getOrgMemberId)
                        .collect(Collectors.toSet());
                // 对快照结构配置做剪枝，剔除无下级汇总组织的组织节点 和 所有引用到无下级汇总组织节点的配置
                for (Iterator<SumPlanParamConfigInfo> iterator = sumPlanParamConfigInfoList.iterator(); iterator.hasNext();) {
                    SumPlanParamConfigInfo currParamConfigInfo = iterator.next();
                    // 处理叶子结点
                    if(nonUpperSumLeafReportOrgIdSet.contains(currParamConfigInfo.getOrgMemberId())){
                        // Removing through the iterator lets the list shrink while it is being
                        // walked.
                        iterator.remove();
                    }
                    else{
                        // 处理叶子结点引用情况，将其子组织ID去掉
                        if(CollectionUtils.isNotEmpty(currParamConfigInfo.getChildren())){
                            // Children lists are cleaned as well, so no remaining node still
                            // points to a removed leaf. This is a single pass, so a parent left
                            // without children here is not itself removed.
                            currParamConfigInfo.getChildren().removeIf(item -> nonUpperSumLeafReportOrgIdSet.contains(item.getOrgMemberId()));
                        }
                    }
                }
            }
            // The config returned here is the object loaded from the repository, with its info
            // list changed in place.
            return sumPlanParamConfig;
        }
        else{
            // version for latest
            return this.iSumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
        }
    }

    @Override
    public SumPlanParamConfigSnapshot getSummaryParamConfigSnapshot(Long snapshotId) {
        // Returns the repository result cast to the snapshot type; the id is not checked here.
        return (SumPlanParamConfigSnapshot) this.iSumPlanRepository.getSumPlanParamConfigBySnapshotId(snapshotId);
    }

    @Override
    public SumPlanParamConfig getNewestEnableSummaryParamConfig(Long systemId, Long reportTypeId) {
        return this.iSumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
    }

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeIds) {
        return this.iSumPlanRepository.loadSumConfigBySystems(systemIds, reportTypeIds, false);
    }

    @Override
    public Long generateSnapshot(SumPlanParamConfig sumPlanParamConfig) {
        // Builds a new snapshot record, copies the config into it through the converter, and links
        // it back to the source config through the summaryconfig field before saving.
        DynamicObject snapshotDy = TmcDataServiceHelper.newDynamicObject("fpm_summaryconfig_snp");
        ConverterUtils.convertWithArgs(DynamicObject.class, sumPlanParamConfig, snapshotDy, true);
        snapshotDy.set("summaryconfig", sumPlanParamConfig.getId());
        SaveServiceHelper.save(new DynamicObject[]{snapshotDy});
        // The id is read after the save, so the caller receives the saved record's key.
        return snapshotDy.getLong("id");
    }

    @Override
    public void syncSnapshotToReport(Long configSnapshotId, Collection<Long> reportIds) {
        // Requires both a snapshot id and a non-empty report id collection before any update runs.
        FpmAssertUtil.isNotNull(configSnapshotId, ResManager.loadKDString("汇总参数配置快照ID，不可为空。", "SummaryConfigServiceImpl_5", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isNotEmpty(reportIds, ResManager.loadKDString("待同步汇总参数配置快照的的报表，不可为空。", "SummaryConfigServiceImpl_6", "tmc-fpm-business", new Object[0]));
        logger.info("待同步汇总参数配置快照 {} 的报表数量：{}", configSnapshotId, reportIds.size());
        // The report ids are copied into a list and updated through the named statement. For each
        // element t, d receives configSnapshotId first and then t, and swapping them would change
        // which value lands in which parameter.
        this.iDataSaveService.update(IDataSaveService.Constants.REPORT_SUMMARY_PARAM_CONFIG_SNAPSHOT_UPDATE, new ArrayList<>(reportIds), (t,d)->{
            d.add(configSnapshotId);
            d.add(t);
        });
    }

    @Override
    public List<SumPlanParamConfigInfo> loadConfigInfoByIdList(List<Long> snapshotIdList) {
        FpmAssertUtil.isNotEmpty(snapshotIdList, "snapshotIdList is null");
        String snapId = "id";
        String orgIdProp = "treeentryentity.sum_reportorg";
        String orgParentIdProp = "treeentryentity.sum_parentorg";
        String isAuditProp = "treeentryentity.sum_issumaudit";
        String prop = String.join(",", snapId, orgIdProp, orgParentIdProp, isAuditProp);
        // The query flattens snapshot tree entries, giving one row per entry that carries its
        // snapshot id, org, parent org and audit flag.
        DynamicObjectCollection result = QueryServiceHelper.query("fpm_summaryconfig_snp", prop, new QFilter[]{new QFilter("id", "in", snapshotIdList)});
        // No matching snapshot yields an empty list rather than null.
        if(EmptyUtil.isEmpty(result)){
            return new ArrayList<>(0);
        }

        List<SumPlanParamConfigInfo> configResult = result.stream().map(i -> {
            SumPlanParamConfigInfo sumPlanParamConfigInfo = new SumPlanParamConfigInfo();
            // Each info's id is the snapshot id, not the entry's, so all rows from one snapshot
            // share the same id.
            sumPlanParamConfigInfo.setId(i.getLong(snapId));
            sumPlanParamConfigInfo.setOrgMemberId(i.getLong(orgIdProp));
            sumPlanParamConfigInfo.setParentId(i.getLong(orgParentIdProp));
            sumPlanParamConfigInfo.setSumAuditNode(i.getBoolean(isAuditProp));
            return sumPlanParamConfigInfo;
        }).collect(Collectors.toList());
        // 构建树形结构
        this.fillChildren(configResult);

        return configResult;
    }

    private void fillChildren(List<SumPlanParamConfigInfo> configInfos){
        // Groups every info by parent org id, then gives each info the group whose parent equals
        // its own org id. The grouping is kept separate for each snapshot id. Example: orgs 1, 2
        // and 3 where 2 and 3 have parent 1 give the map 1 -> [2, 3], so org 1 gets both as
        // children.
        Map<Long, Map<Long, List<SumPlanParamConfigInfo>>> listMap = configInfos.stream().collect(Collectors.groupingBy(SumPlanParamConfigInfo::getId, Collectors.groupingBy(SumPlanParamConfigInfo::getParentId)));
        for (SumPlanParamConfigInfo configInfo : configInfos) {
            Long orgMemberId = configInfo.getOrgMemberId();
            List<SumPlanParamConfigInfo> children = listMap.get(configInfo.getId()).get(orgMemberId);
            // Infos whose org is no one's parent are skipped and get no children list set.
            if(EmptyUtil.isEmpty(children)){
                continue;
            }
            configInfo.setChildren(children);
        }
    }
}
