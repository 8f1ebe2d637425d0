/*
 * Handles optional dimensions that may be skipped when empty. Each such match value is run through
 * DimMatch, and when one does not match, processIfNotMatch decides whether to apply the parent's
 * handling or drop the dimension from the result. A dimension keeps the parent's handling if some
 * member of it finds a row through the query index, or if the first row of any report has a value
 * for it. Otherwise it is removed from the result's dimension info.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 可选维度（允许为空）取数
 */
public class OptionEmptySkipDimControlMatch extends AbstractSingleGroupControlMatch{

    /**
     * Returns the input unchanged when no optional match value is skippable. Otherwise each value
     * goes through the same DimMatch in list order, and its result is returned.
     */
    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {

        // 筛选允许为空时跳过的可选维度
        List<MatchValue> matchValueList = matchInfo.getOptionalDimMatchValues().stream()
                .filter(MatchValue::isSkipIfEmpty)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(matchValueList)){
            return groupReportData;
        }
        DimMatch dimMatch = new DimMatch(this, matchInfo, groupReportData);
        matchValueList.forEach(dimMatch::matchDim);

        return dimMatch.getResult();
    }

    /**
     * 未匹配时补全结果中的报表数据；若该维度能找到数据或报表数据中该维度有值，则按原逻辑处理，否则移除该维度信息
     */
    @Override
    protected void processIfNotMatch(DimMatch dimMatch, MatchValue matchValue) {

        GroupReportData groupReportData = dimMatch.getGroupReportData();

        List<ReportData> reportDataList = groupReportData.getReportDataList();


        GroupReportData result = dimMatch.getResult();
        // Seeds the result with the source rows only when it has none yet, so rows already placed
        // there are kept.
        if (EmptyUtil.isEmpty(result.getReportDataList())) {
            result.setReportDataList(reportDataList);
        }

        result.setOptionalReportDataList(groupReportData.getOptionalReportDataList());

        // The member search runs only for values not yet matched. The same copied bean is
        // rewritten for each member, so every lookup differs from the source only in this
        // dimension.
        if (!matchValue.isMatched()){
            // 枚举遍历该维度下的维度成员，判断能否找到数据
            Dimension dimension = matchValue.getDimension();
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
            for (DimMember dimMember : allDimMemberList) {
                copy.replaceValueIfContains(dimension.getId(), dimMember.getId());
                QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(dimMatch.getMatchInfo().getFundPlanSystem());
                ReportData one = queryIndexInfo.findOne(copy);
                // 如果找到数据，那就走正向逻辑
                if (EmptyUtil.isNoEmpty(one)){
                    super.processIfNotMatch(dimMatch, matchValue);
                    return;
                }
            }

        }
        // Only the first row of each report id is inspected. Its dimList and dimValList are read
        // as parallel lists, taking the value at the dimension's position.
        Map<Long, List<ReportData>> reportDataGroupReportId = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));

        for (Map.Entry<Long, List<ReportData>> entry : reportDataGroupReportId.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            if (EmptyUtil.isEmpty(dataList)){
                continue;
            }

            ReportData reportData = dataList.get(0);
            List<TemplateDim> dimList = reportData.getDimList();
            for (int i = 0; i < dimList.size(); i++) {
                if (Objects.equals(dimList.get(i).getDimensionId(), matchValue.getDimension().getId())){
                    Object val = reportData.getDimValList().get(i);
                    if (EmptyUtil.isNoEmpty(val)){
                        super.processIfNotMatch(dimMatch, matchValue);
                        return;
                    }
                }
            }

        }

        // 移除当前维度信息
        result.getDimensionInfoBean().removeDimensionInfo(matchValue.getDimension().getId());

    }

}
