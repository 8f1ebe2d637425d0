/*
 * For the bills that SumPlanAllowSubmitDownReportNotReportedValidator marked as exempt, checks
 * that each bill's summary report has taken in at least one lower-level report, and fails the bill
 * otherwise. It reads the exempt ids from the operation option, so it has to run after that
 * validator. For each kept bill it gathers descendant org ids, skipping sum audit nodes, together
 * with the bill's period, and then queries which child org and period pairs have plan reports
 * still in REPORTING status. A second query loads, per summary report, the entry rows whose
 * sumstatus is SUM. A bill with none of these always gets an error, whose wording depends on
 * whether a child is still reporting.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections4.MapUtils;

public class SumPlanSubmitCheckSubReportValidator extends AbstractTmcBizOppValidator {
    private static final SumPlanRepository sumPlanRepository = new SumPlanRepository();


    @Override
    public List<String> getSelector() {
        // originalreportids is selected in addition to the other validator's fields because
        // validate parses it as the id of the bill's summary report.
        List<String> selector = super.getSelector();
        selector.add("originalreportids");
        selector.add("bodysys.id");
        selector.add("reporttype.id");
        selector.add("reportorg.id");
        selector.add("reportperiod.id");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Parses the ids joined by the other validator: "101,102" gives {101, 102}. Each piece
        // must parse as a long.
        Set<Long> allowSubmitIds = Arrays.stream(StringHelper.split(getOption().getVariableValue("allowSubmitIds")))
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        // Only exempt bills are checked here. The cast requires the bill pk ids to be Long values.
        List<ExtendedDataEntity> extendedDataEntityList = Arrays.stream(dataEntity)
                .filter(extendedDataEntity -> allowSubmitIds.contains((Long)extendedDataEntity.getBillPkId()))
                .collect(Collectors.toList());

        //汇总方案体系适用单据配置
        BitMap<Long, SumPlanParamConfig> sumPlanConfigBitMap = getSumPlanConfigBitMap(dataEntity);

        // 获取预期数据
        Map<Long, Set<Long>> sumOrgChildIdMap = new HashMap<>(16);
        // Periods of the kept bills, pooled with the child org ids from sumOrgChildIdMap (report
        // org id to the org ids of its non-audit descendants) for one batched query.
        Set<Long> reportPeriodIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Set<Long> keys = ListHelper.asSet(entity.getLong("bodysys.id"), entity.getLong("reporttype.id"));
            // Expects a config for the pair and, inside it, a node for the report org;
            // findAny().get() throws NoSuchElementException when no node matches.
            SumPlanParamConfig sumPlanParamConfig = sumPlanConfigBitMap.findOne(keys);
            Long reportOrgId = entity.getLong("reportorg.id");
            //获取汇总方案，单据在次将其参与的汇总方案给查询出来了
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            //当前组织是否配置了汇总方案
            SumPlanParamConfigInfo sumPlanParamConfigInfo = configInfoList.stream()
                    .filter(configInfo -> Objects.equals(reportOrgId, configInfo.getOrgMemberId()))
                    .findAny()
                    .get();
            List<SumPlanParamConfigInfo> allChildren = sumPlanParamConfigInfo.getAllChildren();
            // The entry exists even for a leaf org, so the later getOrDefault returns its empty
            // set rather than the default.
            Set<Long> set = sumOrgChildIdMap.computeIfAbsent(reportOrgId, k -> new HashSet<>(16));
            if (EmptyUtil.isEmpty(allChildren)) {
                continue;
            }
            // Sum audit nodes are left out, so their orgs never count as children still reporting.
            allChildren.stream()
                    .filter(config -> !config.isSumAuditNode())
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .forEach(set::add);
            reportPeriodIds.add(entity.getLong("reportperiod.id"));
        }

        // 查询预期数据中是否有处于上报中的计划单据
        Set<String> reportingOrgPeriodSet = new HashSet<>();
        if (EmptyUtil.isNoEmpty(reportPeriodIds) && MapUtils.isNotEmpty(sumOrgChildIdMap)) {
            // 组装下级组织+期间 当前存在上报中状态的单据进行判断
            Set<Long> reportOrgIds = sumOrgChildIdMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            String selectFields = String.join(",", "id", "reportorg", "reportperiod");
            // Unlike the other validator's query, this one keeps only REPORTPLAN-type plan reports
            // whose status is exactly REPORTING.
            QFilter qFilter = new QFilter("reportorg", "in", reportOrgIds)
                    .and(new QFilter("reportperiod", "in", reportPeriodIds))
                    .and(new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()))
                    .and(new QFilter("planstatus", "=", ReportPlanStatusEnum.REPORTING.getValue()));

            DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
            query.forEach(dy -> {
                // Keys join org and period with '#': org 7 and period 3 give "7#3". The lookup
                // below builds its keys the same way.
                String key = dy.getLong("reportorg") + "#" + dy.getLong("reportperiod");
                reportingOrgPeriodSet.add(key);
            });

        }

        // 获取汇总单是否有完成下级上报再汇总的
        Set<Long> sumReportIds = extendedDataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getString("originalreportids"))
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        String subReportIdProp = String.join(".", "sumentry", "sumorgreportid");
        String subReportSumStatusProp = String.join(".", "sumentry", "sumstatus");
        String selectFields = String.join(",", "id", subReportIdProp);
        // Returns one row per sum entry with status SUM, repeating the report id on each row,
        // which the grouping below gathers into a list per summary report.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields,
                new QFilter[]{new QFilter("id", "in", sumReportIds)
                        .and(new QFilter(subReportSumStatusProp, "=", SunReportSumStatus.SUM.getNumber()))});
        // 汇总单 =》 完成上报下级汇总的子报表
        Map<Long, List<Long>> sumReportMap = query.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("id"),
                        Collectors.mapping(dy -> dy.getLong(subReportIdProp), Collectors.toList())));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String originalReportId = entity.getString("originalreportids");
            // originalreportids must hold a single id that parses as a long.
            long sumReportId = Long.parseLong(originalReportId);
            // 完成上报下级汇总的子报表
            List<Long> summedSubChildReport = sumReportMap.getOrDefault(sumReportId, Collections.emptyList());
            // 存在完成下级上报再汇总的子报表，不做校验
            if (EmptyUtil.isNoEmpty(summedSubChildReport)) {
                // At least one lower-level report has been summed into this bill's summary report,
                // so the bill passes.
                continue;
            }
            // 不存在完成下级上报再汇总的子报表，需要校验是否存在上报中的单据
            Long reportOrgId = entity.getLong("reportorg.id");
            Long reportPeriodId = entity.getLong("reportperiod.id");
            Set<Long> childReportOrgIds = sumOrgChildIdMap.getOrDefault(reportOrgId, Collections.emptySet());
            // Example: children {11, 12} with period 5 test "11#5" and "12#5" against the
            // reporting set.
            boolean existReportingPlanReport = childReportOrgIds.stream()
                    .map(childReportOrgId -> childReportOrgId + "#" + reportPeriodId)
                    .anyMatch(reportingOrgPeriodSet::contains);

            // Both branches add an error; only the wording differs, telling a child still in
            // REPORTING apart from no such child.
            if (existReportingPlanReport) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，下级编报主体的计划额度未完成上报，请稍后再操作。", "SumPlanSubmitCheckSubReportValidator_1", "tmc-fpm-business", new Object[0]));
            } else {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，下级编报主体尚未进行计划额度上报，请确认。", "SumPlanSubmitCheckSubReportValidator_0", "tmc-fpm-business", new Object[0]));
            }

        }
    }

    /**
     * Builds the same index as the other validator, from all bills passed in rather than only the
     * exempt ones.
     */
    private BitMap<Long, SumPlanParamConfig> getSumPlanConfigBitMap(ExtendedDataEntity[] dataEntity) {
        Set<Long> systemIds = new HashSet<>(16);
        Set<Long> reportTypeIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            systemIds.add(entity.getLong("bodysys.id"));
            reportTypeIds.add(entity.getLong("reporttype.id"));
        }

        //这里没有过滤组织进行查询
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystems(systemIds, reportTypeIds, true);
        BitMap<Long, SumPlanParamConfig> bitMap = new BitMap<>(16);
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            //体系
            bitMap.addValue(sumPlanParamConfig.getSystemId(), sumPlanParamConfig);
            //报表类型
            bitMap.addValue(new HashSet<>(sumPlanParamConfig.getReportPeriodTypeIdS()), sumPlanParamConfig);
        }
        return bitMap;
    }
}
