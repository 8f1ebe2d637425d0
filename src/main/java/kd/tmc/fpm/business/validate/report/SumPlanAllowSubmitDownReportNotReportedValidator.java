/*
 * Blocks submission of a summary-plan report while any lower-level org under it still has
 * fpm_report rows for the same period whose planstatus is anything other than REPORTING. It also
 * hands the ids of bills exempt from that rule to the next validator. validate first builds a
 * config index through getSumPlanConfigBitMap, then walks each bill to collect its child org ids
 * and its period. It runs one batched query for all bills and counts matches per bill. The
 * comma-joined exempt ids are written to the operation option under allowSubmitIds, which
 * SumPlanSubmitCheckSubReportValidator reads, so this validator has to run before it in the same
 * operation.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections4.MapUtils;

/**
 * 提交控制下级主体未上报的校验
 */
public class SumPlanAllowSubmitDownReportNotReportedValidator extends AbstractTmcBizOppValidator {
    /**
     * One static instance, used only by getSumPlanConfigBitMap.
     */
    private static final SumPlanRepository sumPlanRepository = new SumPlanRepository();


    @Override
    public List<String> getSelector() {
        // Adds the four reference ids that validate and getSumPlanConfigBitMap read from each
        // bill, so they are loaded with the entity.
        List<String> selector = super.getSelector();
        selector.add("reporttype.id");
        selector.add("bodysys.id");
        selector.add("reportorg.id");
        selector.add("reportperiod.id");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Nothing to check; allowSubmitIds is then never written by this call.
        if (dataEntity == null || dataEntity.length == 0) {
            return;
        }
        //汇总方案体系适用单据配置
        BitMap<Long, SumPlanParamConfig> sumPlanConfigBitMap = getSumPlanConfigBitMap(dataEntity);

        //预期结果
        Map<Long, Set<Long>> sumOrgChildIdMap = new HashMap<>(16);
        // Periods of the bills kept below, pooled across all bills; together with the child org
        // ids pooled from sumOrgChildIdMap (report org id to the org ids of its descendants), they
        // drive one batched query.
        Set<Long> reportPeriodIds = new HashSet<>(16);
        OperateOption option = getOption();
        // Collects exempt bill pk ids, each followed by a comma: ids 101 and 102 give "101,102,"
        // until the trailing comma is dropped at the end.
        StringBuilder sb = new StringBuilder();
        List<ExtendedDataEntity> needValidateList = new ArrayList<>(10);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Set<Long> keys = ListHelper.asSet(entity.getLong("bodysys.id"), entity.getLong("reporttype.id"));
            // Looks up the config with the key set {system id, report type id}, matching the two
            // ways getSumPlanConfigBitMap indexes each config.
            SumPlanParamConfig one = sumPlanConfigBitMap.findOne(keys);
            // No config, or a config that allows submission: the bill is exempt from this check
            // and recorded for the next validator.
            if (one == null || one.isAllowSubmit()) {
                sb.append(extendedDataEntity.getBillPkId()).append(",");
                continue;
            }
            long reportOrgId = entity.getLong("reportorg.id");
            //获取汇总方案，单据在次将其参与的汇总方案给查询出来了
            List<SumPlanParamConfigInfo> configInfoList = one.getConfigInfoList();

            //当前组织是否配置了汇总方案
            Optional<SumPlanParamConfigInfo> first = configInfoList.stream()
                    .filter(sumPlanParamConfigInfo -> Objects.equals(reportOrgId, sumPlanParamConfigInfo.getOrgMemberId()))
                    .findFirst();
            // A report org absent from the config tree gets no error here and is not recorded as
            // exempt either.
            if (!first.isPresent()) {
                continue;
            }
            SumPlanParamConfigInfo sumPlanParamConfigInfo = first.get();
            List<SumPlanParamConfigInfo> allChildren = sumPlanParamConfigInfo.getAllChildren();
            // The entry is created before the empty check, so a leaf org still appears in the map
            // with an empty set, but its bill is not added to needValidateList.
            Set<Long> set = sumOrgChildIdMap.computeIfAbsent(reportOrgId, k -> new HashSet<>(16));
            if (EmptyUtil.isEmpty(allChildren)) {
                continue;
            }
            allChildren.stream()
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .forEach(set::add);
            reportPeriodIds.add(entity.getLong("reportperiod.id"));
            needValidateList.add(extendedDataEntity);
        }
        // Both collections are filled together for each kept bill, so the query runs only when at
        // least one bill has children.
        if (EmptyUtil.isNoEmpty(reportPeriodIds) && MapUtils.isNotEmpty(sumOrgChildIdMap)) {
            Set<Long> reportOrgIds = sumOrgChildIdMap.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            String selectFields = String.join(",", "reportorg", "reportperiod");
            // Child orgs and periods are pooled across bills, so a row may pair one bill's child
            // with another bill's period; the per-bill lookup below keys on the exact pair, so
            // such rows are not counted.
            QFilter qFilter = new QFilter("reportorg", "in", reportOrgIds)
                    .and(new QFilter("reportperiod", "in", reportPeriodIds))
                    .and(new QFilter("planstatus", "!=", ReportPlanStatusEnum.REPORTING.getValue()));
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
            // Each row adds one entry under its {org, period} pair, so the list size for a pair is
            // its row count.
            BitMap<Long, AtomicInteger> bitMap = new BitMap<>(16);
            for (DynamicObject dynamicObject : query) {
                bitMap.addValue(ListHelper.asSet(dynamicObject.getLong("reportorg"), dynamicObject.getLong("reportperiod")), new AtomicInteger(1));
            }
            for (ExtendedDataEntity extendedDataEntity : needValidateList) {
                DynamicObject entity = extendedDataEntity.getDataEntity();
                long reportOrgId = entity.getLong("reportorg.id");
                long reportPeriodId = entity.getLong("reportperiod.id");
                Set<Long> childReportOrgIds = sumOrgChildIdMap.getOrDefault(reportOrgId, Collections.emptySet());
                int count = 0;
                for (Long childReportOrgId : childReportOrgIds) {
                    // Example: children 11 and 12 with period 5, where two rows exist for {11, 5}
                    // and one for {12, 5}, give a count of 3.
                    List<AtomicInteger> list = bitMap.findList(ListHelper.asSet(childReportOrgId, reportPeriodId));
                    count += list.size();
                }
                // No child pair has any row, so the bill passes.
                if (count == 0) {
                    continue;
                }

                String errorMsg = String.format(
                        ResManager.loadKDString("提交失败，汇总处理单“%1$s”当前未上报单据数量为%2$s张，请等待下级均上报后再提交。", "SumPlanAllowSubmitDownReportNotReportedValidator_0", "tmc-fpm-business", new Object[0])
                        , entity.getString("billno"), count);
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing comma.
            sb.deleteCharAt(sb.length() - 1);
        }
        // Set on every call that got at least one bill, as an empty string when none was exempt.
        option.setVariableValue("allowSubmitIds", sb.toString());
    }

    /**
     * Loads the configs for every system and report type among the bills in one call; orgs are not
     * filtered here, so validate picks the org node itself.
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
        // Each config is indexed twice, under its system id and under the set of its report period
        // type ids, so validate can find it with a key set holding both.
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            //体系
            bitMap.addValue(sumPlanParamConfig.getSystemId(), sumPlanParamConfig);
            //报表类型
            bitMap.addValue(new HashSet<>(sumPlanParamConfig.getReportPeriodTypeIdS()), sumPlanParamConfig);
        }
        return bitMap;
    }
}
