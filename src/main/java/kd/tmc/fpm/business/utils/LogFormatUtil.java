/*
 * Builds readable strings of report data and dimension paths for log output. Member ids held in
 * report data or in dimension info beans are turned into member names through a FundPlanSystem or
 * a given map, then joined with "/". For report data, the amounts and ids of each record follow
 * the names. The single-item overloads wrap their argument in a one-element list and reuse the
 * list versions. formatReportDataByFilter loads the system itself before filtering, while the
 * single-argument formatReportData queries member names from fpm_member instead.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * @Description: 日志打印工具类
 **/
public class LogFormatUtil {

    public static String formatReportData(ReportData reportData, FundPlanSystem fundPlanSystem) {
        return formatReportData(Collections.singletonList(reportData), fundPlanSystem);
    }

    public static String formatReportData(List<ReportData> reportDataList, FundPlanSystem fundPlanSystem) {
        StringBuilder sb = new StringBuilder();
        // One shared builder collects every record, each ending in "\r\n". dimList and dimValList
        // are read side by side, so position i of the value list must hold the member id for the
        // i-th template dimension.
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                // 跳过明细维度
                if (templateDim.isDetailDim()) {
                    continue;
                }
                Long dimensionId = templateDim.getDimensionId();
                // Members are looked up only in main dimensions. An id that is not found in its
                // dimension is skipped, so the path simply omits that level.
                Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(dimensionId);
                DimMember dimMember = dimension.getDimMemberById((Long) dataDimValList.get(i));
                if (dimMember != null) {
                    sb.append(dimMember.getName()).append("/");
                }
            }
            // Drops the final character, which is the trailing "/" when this record added members,
            // so the path reads like A/B/C before the amounts.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // toPlainString prints each amount without exponent notation, so 1E+3 is printed as
            // 1000.
            sb.append("planAmt:").append(CommonUtils.getValueIfNull(reportData.getPlanAmt()).toPlainString())
                    .append(",reportPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getReportPlanAmt()).toPlainString())
                    .append(",originalPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getOriginalPlanAmt()).toPlainString())
                    .append(",offsetAmt:").append(CommonUtils.getValueIfNull(reportData.getOffsetAmt()).toPlainString())
                    .append(",lockAmt:").append(CommonUtils.getValueIfNull(reportData.getLockAmt()).toPlainString())
                    .append(",holdLockAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldLockAmt()).toPlainString())
                    .append(",actAmt:").append(CommonUtils.getValueIfNull(reportData.getActAmt()).toPlainString())
                    .append(",holdActAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldActAmt()).toPlainString())
                    .append(",reportDataId:").append(reportData.getId())
                    .append(",reportId:").append(reportData.getReportId());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public static String formatDimensionBeanInfo(DimensionInfoBean dimensionInfoBean, FundPlanSystem system) {
        return formatDimensionBeanInfo(Collections.singletonList(dimensionInfoBean), system);
    }

    public static String formatDimensionBeanInfo(List<DimensionInfoBean> dimensionInfoBeanList, FundPlanSystem system) {
        StringBuilder sb = new StringBuilder();
        // Flattens the members of all main dimensions into one id map, skipping dimensions that
        // have no member list. On duplicate ids, the first member wins.
        Map<Long, DimMember> dimMemberMap = system.getMainDimList()
                .stream().map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (v1, v2) -> v1));
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeanList) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // The loop runs over the dimension id list but reads the member id list at the same
            // index, so both lists must be the same length. Members missing from the map are left
            // out of the path.
            for (int i = 0; i < dimensionIdList.size(); i++) {
                DimMember dimMember = dimMemberMap.get((Long) memberIdList.get(i));
                if (!Objects.isNull(dimMember)) {
                    sb.append(dimMember.getName()).append("/");
                }
            }
            sb.append("\r\n");
        }
        // Only the last character of the whole text is removed, which is the "\n" of the final
        // line break.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String formatReportDataByFilter(List<ReportData> sourceData, Predicate<ReportData> ... filter) {
        // The system is loaded from the first record's system id, so sourceData must not be empty,
        // and every record is formatted against that one system.
        FundPlanSystem system = new DimensionRepository().loadSystem(sourceData.get(0).getSystemId());
        // All predicates are combined with "and", so two filters keep only the records that pass
        // both. With no predicates, the fallback accepts every record.
        List<ReportData> res = sourceData.stream().filter(Arrays.stream(filter).reduce(Predicate::and).orElse(t -> true)).collect(Collectors.toList());
        return LogFormatUtil.formatReportData(res, system);
    }

    public static String getPaths(List<TreeNode> treeNodeList, FundPlanSystem fundPlanSystem) {
        // Nodes without a dimension info bean are dropped before formatting, so they add no line
        // to the output.
        List<DimensionInfoBean> dimensionInfoBeanList = treeNodeList.stream()
                .map(TreeNode::getDimInfoBean)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return formatDimensionBeanInfo(dimensionInfoBeanList, fundPlanSystem);
    }

    public static String formatRDDimensionValue(ReportData reportData, Map<Object, DimMember> dimMemberMap) {
        // Returns an empty string for a null record or an empty map. Null values, and ids missing
        // from the map, are skipped in the joined path.
        if (reportData == null || EmptyUtil.isEmpty(dimMemberMap)) {
            return "";
        }
        return reportData.getDimValList().stream()
                .filter(Objects::nonNull)
                .map(dimMemberMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getName)
                .collect(Collectors.joining("/"));
    }

    public static String formatReportData(ReportData reportData) {
        // Lays out a small table: a header of dimension names plus planAmt, then a dashed divider
        // with one segment per dimension plus one, then a row of member names ending with the plan
        // amount.
        StringBuilder print = new StringBuilder("-------------------------------------------");
        print.append("\n\t");
        List<TemplateDim> dimList = reportData.getDimList();
        for (TemplateDim templateDim : dimList) {
            print.append("|").append(templateDim.getDimensionName()).append("|");
        }
        print.append("| planAmt |");
        print.append("\n\t");
        for (int i = 0; i < dimList.size(); i++) {
            print.append("——");
        }
        print.append("——");
        print.append("\n\t");
        List<Object> dimValList = reportData.getDimValList();
        DynamicObjectCollection memberResult = QueryServiceHelper.query("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", dimValList)});
        Map<Long, String> memMap = memberResult.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));
        for (Object memId : dimValList) {
            // Values that are not Long are printed as they are. Long ids that are absent from the
            // query result print as null.
            if (!(memId instanceof Long)) {
                print.append("|").append(memId).append("|");
                continue;
            }
            String name = memMap.get((Long) memId);
            print.append("|").append(name).append("|");
        }
        print.append("|").append(reportData.getPlanAmt()).append("|");
        return print.toString();
    }
}
