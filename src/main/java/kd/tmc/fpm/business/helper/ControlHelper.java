/*
 * Builds a callback that takes one matched report data row and an amount, climbs the subject
 * hierarchy given by a control strategy's details, and updates lock amounts in a control amount
 * cache. It updates every row that matches an ancestor subject and belongs to the same report. The
 * details are indexed by subject id once, when the callback is built. Each call resolves the row's
 * report template to form a dimension key, swaps the subject member for each parent id in turn,
 * and queries the dimension index with that key. A separate check recognises the inspect-repair
 * operation code.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 预算控制常用工具类
 */
public class ControlHelper {
    /**
     * 获取根据控制策略为维度占用更新上级科目信息函数
     * @param copy 报表控制缓存
     * @param controlStrategy 经过一定筛选的控制策略
     * @param dataQueryIndexInfo 报表数据维度索引的查询对象
     * @return biConsumer 两个参数：matchedReportData（筛选器筛选的匹配的报表数据），waitReleaseAmt（等待修改的金额）
     */
    public static BiConsumer<ReportData, BigDecimal> getUpperSubjectOccupyAmtConsumer(
            ControlAmountCache copy,
            ControlStrategy controlStrategy,
            QueryIndexInfo<Long, ReportData> dataQueryIndexInfo,
            ControlStrategyDelegate controlStrategyDelegate
    ) {
        // Indexes the details by subject id. When two details share a subject the first one is
        // kept. The map is built once per returned consumer, so details added to the strategy
        // afterwards are not seen by it.
        Map<Long, ControlStrategyDetail> controlStrategyDetailMap = controlStrategy.getControlStrategyDetails()
                .stream()
                .collect(
                        Collectors.toMap(
                                ControlStrategyDetail::getSubjectId,
                                Function.identity(),
                                (a, b) -> a
                        )
                );

        return (matchedReportData, waitReleaseAmt) -> {
            // The row's subject member is the lookup key. A row whose subject has no detail in
            // this strategy is left untouched.
            Object subjectId = matchedReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            ControlStrategyDetail controlStrategyDetail = controlStrategyDetailMap.get(subjectId);
            if (Objects.isNull(controlStrategyDetail)) {
                // 找不到控制策略 直接退出
                return;
            }
            // The report's template is needed to build the row's full dimension key, in which the
            // subject is one of the members.
            Report report = controlStrategyDelegate.getReportById(matchedReportData.getReportId());

            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(matchedReportData, report.getTemplate());
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // Position of the subject in the member list. The climb below replaces only this
            // position, so every other dimension of the row stays the same. If the subject is not
            // in the key, no ancestor row can be matched and the call ends.
            int subjectIndex = memberIdList.indexOf(subjectId);
            if (subjectIndex == -1) {
                return;
            }

            Long parentId = controlStrategyDetail.getParentId();
            ControlStrategyDetail parentControlStrategyDetail;
            // Each pass handles one ancestor, and the loop stops at the first parent id that has
            // no detail in the strategy. For example, subject C with parent B, B with parent A,
            // and A's parent not in the strategy updates B's rows and then A's rows.
            while ((parentControlStrategyDetail = controlStrategyDetailMap.get(parentId)) != null) {
                // Each level starts from a copy of the row's key and puts that level's parent id
                // at the subject position.
                DimensionInfoBean copyInfo = dimensionInfoBean.copy();
                copyInfo.getMemberIdList().set(subjectIndex, parentId);
                List<ReportData> relateUpperReportDataList = dataQueryIndexInfo.findList(copyInfo);
                // 增加报表过滤
                relateUpperReportDataList = relateUpperReportDataList.stream()
                        .filter(rd -> Objects.equals(matchedReportData.getReportId(), rd.getReportId()))
                        .collect(Collectors.toList());
                // The cache is initialised for the found rows under the strategy's system before
                // their lock amounts change. Each row's lock amount becomes what that row's
                // getReportActAmount returns for the pending amount.
                copy.init(relateUpperReportDataList, controlStrategy.getSystemId());
                relateUpperReportDataList.forEach(rd -> copy.updateLockAmount(
                        rd.getId(),
                        rd.getReportActAmount(waitReleaseAmt)
                ));
                // 获取parentId
                parentId = parentControlStrategyDetail.getParentId();
            }
        };
    }

    /**
     * True only for the exact code inspect-repair. Null or any other code gives false.
     */
    public static boolean isInspectControlByOpCode(String opCode) {
        return "inspect-repair".equals(opCode);
    }
}
