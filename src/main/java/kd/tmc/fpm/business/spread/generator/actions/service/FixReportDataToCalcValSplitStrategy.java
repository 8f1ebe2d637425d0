/*
 * Fills a ReportCalcModel's cells from a report's ReportData, reading amounts from each data's
 * main metric. Data cells are matched to nodes of an index tree built by DimensionIndexTreeHelper
 * for the page dimension values. The first ReportData on a node supplies the value, data ids and
 * source ids, and the cell is then attached to that node. Remark cells are looked up in a separate
 * index over the auxiliary-info data only, and among the matches the one whose report period fits
 * the cell's auxiliary field is used. Matched data receives the cell's col and row for later
 * write-back, unless the report is an opening one or, for data cells only, a plan-change report.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.utils.DimensionIndexTreeHelper;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class FixReportDataToCalcValSplitStrategy implements IReportDataToCalcValStrategy {

    private FundPlanSystem system;

    /**
     * The system's auxiliary fields by id, with the first kept on duplicates; consulted for each
     * remark cell to choose the period rule.
     */
    private Map<Long, AuxiliaryField> auxiliaryFieldMap;

    public FixReportDataToCalcValSplitStrategy(FundPlanSystem system) {
        this.system = system;
        this.auxiliaryFieldMap = system.getAuxiliaryFieldList().stream()
                .collect(Collectors.toMap(AuxiliaryField::getId, v -> v, (k1, k2) -> k1));
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {

        // Each ReportData is wrapped with a fresh random UUID key and its dimension info, so data
        // sharing the same dimensions still get distinct keys in the remark index.
        List<WarpBean<String, ReportData>> warpBeanList = report.getReportDataList().stream().map(item -> {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(item);
            return new WarpBean<>(UUID.randomUUID().toString(), dimensionInfoBean, item);
        }).collect(Collectors.toList());
        // 备注集合查找树
        QueryIndexInfo<String, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, this.system, ReportData::isAuxiliaryInfo);
        ReportDataIndexQueryMap<String> remarkIndexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<String, ReportData> remarkDataMap = queryIndexInfo.getDataMap();

        //获取页面维度成员信息
        List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
        List<MemberInfo> filterPageMember = new ArrayList<>(pageDimValList.size());
        for (ReportCalcVal calcVal : pageDimValList) {
            // Each page dimension value must be a Long member id or the cast fails.
            filterPageMember.add(new MemberInfo(calcVal.getDimensionId(), (Long) calcVal.getValue()));
        }
        //生成索引树所需要的行维度成员信息、列维度成员信息、数据源索引上级单元格等信息
        DimensionIndexTree indexTree = DimensionIndexTreeHelper.buildIndexTree(report, this.system, Boolean.FALSE.booleanValue(), filterPageMember);
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        for (ReportCalcVal reportCalcVal : dataValList) {
            if (reportCalcVal.isSummary()) {
                continue;
            }
            //根据行、列定位树的节点
            if (reportCalcVal.isDataCell()) {
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if (treeNode == null) {
                    continue;
                }
                // Nodes also receive ReportCalcVal objects further down, so only ReportData
                // entries count, and the first one is used.
                List<ReportData> currReportDataList = treeNode.getDataList() == null ? Collections.emptyList() : treeNode.getDataList().stream().filter(o -> o instanceof ReportData)
                         .map(o -> (ReportData) o)
                        .collect(Collectors.toList());
                ReportData reportData = EmptyUtil.isEmpty(currReportDataList) ? null : currReportDataList.get(0);
                if (reportData != null) {
                    // Always the main metric value, whatever metric the column belongs to.
                    BigDecimal amtVal = reportData.getBigDecimalValue();// 默认取主指标
                    reportCalcVal.setValue(amtVal);
                    if (report instanceof SumPlanReport) {
                        reportCalcVal.setDataId(reportData.getSourceIdList());
                    } else {
                        reportCalcVal.setDataId(reportData.getId());
                    }
                    // Source ids are copied for every report type, while the data id is the id
                    // list only for summed reports.
                    reportCalcVal.setSourceIdList(reportData.getSourceIdList());
                    reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                    // Opening Reports and plan-change reports keep their data's col/row; all other
                    // reports get this cell's position.
                    if ((report instanceof Report && ((Report) report).getInitFlag()) || report instanceof PlanChangeReport) {
                        //期初取值
                    } else {
                        //如果是计算单元格，那么后续回写的时候就可以知道数据需要写到哪一个单元格，
                        //我们这里就需要将当前列的模板id回写到数据上，后续直接根据当前行列获取需要回写的数据
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                }
                // An existing value type is kept as it is, and only a missing one defaults to
                // AMOUNT.
                if (reportCalcVal.getValueType() == null) {
                    ReportValueType reportValueType = new ReportValueType();
                    reportValueType.setReportCellType(ReportCellType.AMOUNT);
                    reportCalcVal.setValueType(reportValueType);
                }
                reportCalcVal.setDataCell(true);
                treeNode.addData(reportCalcVal);
            } else if (reportCalcVal.isRemarkCell()) { // 说明
                ReportData reportData = this.findAuxiliaryValue(reportCalcModel, reportCalcVal, remarkIndexQueryMap, remarkDataMap, report);
                if (reportData != null) {
                    String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
                    reportCalcVal.setDisplayVal(remark);
                    reportCalcVal.setValue(remark);
                    // Only opening Reports skip write-back here, so plan-change reports, which
                    // skip it for data cells, do get col/row set from remark cells.
                    if ((report instanceof Report && ((Report) report).getInitFlag())) {
                        //期初取值
                    } else {
                        //将当前行列回写到数据上，后续直接根据当前行列获取需要回写的数据
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                    reportCalcVal.setDataId(reportData.getId());
                    ReportValueType valueType = reportCalcVal.getValueType();
                    valueType = valueType == null ? new ReportValueType() : valueType;
                    // Unlike data cells, any existing cell type is overwritten, here with TEXT.
                    valueType.setReportCellType(ReportCellType.TEXT);
                    reportCalcVal.setValueType(valueType);
                }
            }
        }
        indexTree = null;
    }

    private ReportData findAuxiliaryValue(ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal, ReportDataIndexQueryMap<String> remarkIndexQueryMap,
                                          Map<String, ReportData> remarkDataMap, ReportDataSource report) {
        // Uses the same cell dimension info as data cells; no match returns null and the remark
        // cell stays unchanged.
        DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<String> list = remarkIndexQueryMap.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)) {
            return null;
        }
        List<ReportData> reportDataList = list.stream().map(remarkDataMap::get).collect(Collectors.toList());
        ReportData reportData = null;
        Long dimensionId = reportCalcVal.getDimensionId();
        AuxiliaryField auxiliaryField = this.auxiliaryFieldMap.get(dimensionId);
        // The report's first period member is the default period; an empty period list makes
        // get(0) throw.
        PeriodMember periodMember = report.getPeriodMemberList().get(0);
        Predicate<ReportData> predicate;

        // For an execution-deviation-analysis field the data must belong to the report's reference
        // period when one is set, and otherwise to the first period; the report must then be a
        // Report for the cast. With first period 10 and reference period 20, only data with report
        // period 20 match.
        if (auxiliaryField != null && auxiliaryField.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS
        ) {
            PeriodMember referencePeriodMember = ((Report) report).getReferencePeriodMember();
            if (referencePeriodMember == null) {
                predicate = (r) -> r.getReportPeriodId().equals(periodMember.getId());
            } else {
                predicate = (r) -> r.getReportPeriodId().equals(referencePeriodMember.getId());
            }
        } else {
            predicate = (r) -> r.getReportPeriodId().equals(periodMember.getId());
        }
        // Takes the first match in index order, or returns null when no candidate has the wanted
        // period.
        Optional<ReportData> find = reportDataList.stream().filter(predicate).findFirst();
        if (find.isPresent()) {
            reportData = find.get();
        }
        return reportData;
    }

}
