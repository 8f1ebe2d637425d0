/*
 * Fills the data and remark cells of a report model with values from the report's data. The
 * constructor builds two indexes once: one over plain data and one over auxiliary (remark) data.
 * It also caches metric members by id and finds the REPORTPLANAMT member. execute visits every
 * non-summary cell, takes its dimension combination, removes the metric dimension and looks up
 * matching ReportData. Exactly one match writes value, cell type and data id, plus row and column
 * unless in init mode; several matches throw; none leaves the cell untouched.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * @功能描述：一般填报表的后处理方法
 */
public class ReportDataProcessFixAction implements IReportDataProcessAction {


    private ReportDataSource report;

    private FundPlanSystem system;

    /**
     * This flag decides whether a data cell's data id is the source id list or the single data id.
     */
    private boolean isSumPlanReport;

    /**
     * It stays false unless the data source is a Report. When true, stored data rows and columns
     * are not overwritten with cell positions.
     */
    private boolean isInit;

    //维度组合索引Map （不包含备注信息）
    private ReportDataIndexQueryMap<Object> indexQueryMap;

    //数据索引Map
    private Map<Object, ReportData> dataMap;

    //备注信息组合索引Map
    private ReportDataIndexQueryMap<Object> remarkIndexQueryMap;

    //备注信息组合数据索引Map
    private Map<Object, ReportData> remarkDataMap;

    //度量值维度id
    private Long metricDimId;

    //度量值成员缓存
    private Map<Long, MetricMember> metricMemberMap;

    /**
     * This is null when no metric member has type REPORTPLANAMT, which turns off the
     * original-amount highlighting in setDataCell.
     */
    private MetricMember reportAmtMember;

    private static final Log logger = LogFactory.getLog(ReportDataProcessFixAction.class);


    /**
     * It fails with KDBizException when the system has no metric main dimension, naming the system
     * in the message. The two indexes split report data on isAuxiliaryInfo, so each ReportData
     * lands in exactly one of them.
     */
    public ReportDataProcessFixAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
        List<ReportData> reportDataList = report.getReportDataList();
        //构造数据索引（不含备注）
        QueryIndexInfo<Object, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator
                .buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());
        this.indexQueryMap = queryIndexInfo.getIndexQueryMap();
        this.dataMap = queryIndexInfo.getDataMap();

        //构造备注索引
        QueryIndexInfo<Object, ReportData> remarkQueryIndexInfo = QueryIndexInfoMapGenerator
                .buildReportDataIndex(reportDataList, system, ReportData::isAuxiliaryInfo);
        this.remarkIndexQueryMap = remarkQueryIndexInfo.getIndexQueryMap();
        this.remarkDataMap = remarkQueryIndexInfo.getDataMap();

        isSumPlanReport = report instanceof SumPlanReport;
        Dimension metricDim = this.system.getMainDimensionByDimType(DimensionType.METRIC);
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(String.format(ResManager.loadKDString("度量值维度不存在，请检查体系“%1$s”度量值维度是否已经初始化。",
                    "ReportDataProcessFixAction_1", "tmc-fpm-business", 
                    new Object[0]), this.system.getName()));
        }
        this.metricDimId = metricDim.getId();
        List<DimMember> allDimMemberList = metricDim.getAllDimMemberList();
        // Every metric dimension member must be a MetricMember, or the cast throws. Duplicate
        // member ids make toMap throw IllegalStateException.
        this.metricMemberMap = allDimMemberList.stream()
                .map(MetricMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        this.reportAmtMember = metricMemberMap.values().stream()
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT).findFirst().orElse(null);
        setInitFlag();
    }

    private void setInitFlag() {
        if (!(report instanceof  Report)) return;
        this.isInit = ((Report) report).getInitFlag();
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            for (ReportCalcVal reportCalcVal : dataValList) {
                // Summary cells are skipped, so their values are never filled here.
                if (reportCalcVal.isSummary()) continue;
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();

                // The dimension info bean for this cell position is changed in place by the metric
                // removal that follows.
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
                mountDataForDataCell(dimensionInfo, reportCalcVal);

            }

        }
    }

    private void mountDataForDataCell(DimensionInfoBean dimensionInfo, ReportCalcVal reportCalcVal) {
        //查询前从维度信息中删除度量值维度
        Long metricMemId = filterMetricDimensionIfNeedAndGetMetricMemId(dimensionInfo, true);
        // Cells other than remark cells are dropped when the plain-data index has no match for
        // their dimensions; remark cells go on to the remark index.
        List<Object> list = indexQueryMap.findList(dimensionInfo);
        if (!reportCalcVal.isRemarkCell() && EmptyUtil.isEmpty(list)) {
            return;
        }
        // This repeats the lookup by cell kind. Data cells use the plain-data index again; other
        // cells use the remark index filtered by reporting period.
        List<ReportData> reportDataList = getReportDataList(reportCalcVal, dimensionInfo);
        if (reportDataList.size() == 1) {
            ReportData reportData = reportDataList.get(0);
            //非初始化时才回写行列
            if(!isInit) {
                reportData.setCol(reportCalcVal.getCol());
                reportData.setRow(reportCalcVal.getRow());
            }
            //设置度量值并设置对应类型
            setDataCell(reportCalcVal, reportData, metricMemId);

            //设置自定义备注
            setRemarkCell(reportCalcVal, reportData);

        } else if (NumberUtils.greaterThan(reportDataList.size(),1)) {
            // Two or more matches for one cell mean duplicate data. The message lists the
            // dimension info and every match's source id list.
            throw new KDBizException(String.format(ResManager.loadKDString("存在重复维度：“%1$s”的数据：%2$s。",
                    "ReportDataProcessFixAction_0", "tmc-fpm-business", 
                    new Object[0]), dimensionInfo, 
                    reportDataList.stream().map(ReportData::getSourceIdList).collect(Collectors.toList())));

        }
    }

    /**
     * @param dimensionInfo 维度信息
     * @param needRemove 是否从维度信息中删除度量值维度
     * @return 度量值成员ID，找不到度量值维度时为0
     * @功能描述：取出度量值维度，并将原来的维度信息中删除
     */
    private Long filterMetricDimensionIfNeedAndGetMetricMemId(DimensionInfoBean dimensionInfo, boolean needRemove) {
        // Both lists belong to the caller's bean and are shortened in place when needRemove is
        // true.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        int index = dimensionIdList.indexOf(metricDimId);
        // For dimension ids [10, 20, 30] with metricDimId 20 and members [a, 555, c], it returns
        // 555 and leaves [10, 30] and [a, c]. The member value must be a Long, or the cast throws.
        Long metricMemId = index == -1 ? 0L : (Long) memberIdList.get(index);
        if (index == -1) {
            logger.info("维度组合:{}找不到度量值维度：{}", dimensionIdList, metricDimId);
        } else {
            if (needRemove) {
                dimensionIdList.remove(index);
                memberIdList.remove(index);
            }
        }
        return metricMemId;
    }


    /**
     * @功能描述：若是备注单元格，则设置显示值为remarkValue
     */
    private void setRemarkCell(ReportCalcVal reportCalcVal, ReportData reportData) {
        if (!reportCalcVal.isRemarkCell()) {
            return;
        }
        // The remark text is the auxiliary value stored under the cell's own dimension id. It
        // fills both the shown and the stored value.
        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
        reportCalcVal.setDisplayVal(remark);
        reportCalcVal.setValue(remark);
        reportCalcVal.setDataId(reportData.getId());
        ReportValueType valueType = reportCalcVal.getValueType();
        // A missing value type is created, so a remark cell always ends up typed TEXT.
        valueType = valueType == null ? new ReportValueType() : valueType;

        valueType.setReportCellType(ReportCellType.TEXT);
        reportCalcVal.setValueType(valueType);

    }

    /**
     * @功能描述：若是数据单元格，则配置其度量值Id和对应类型
     */
    private void setDataCell(ReportCalcVal reportCalcVal, ReportData reportData, Long metricMemId) {
        if (!reportCalcVal.isDataCell()) {
            return;
        }
        Optional<MetricMember> metricMember = Optional.ofNullable(metricMemberMap.get(metricMemId));
        ReportValueType valueType = reportCalcVal.getValueType();
        // Percent-typed metrics format as PERCENT. Everything else, including an unknown metric id
        // such as 0, formats as AMOUNT.
        valueType.setReportCellType(metricMember.filter(member -> member.getDataType().isPercent())
                .map(member -> ReportCellType.PERCENT)
                .orElse(ReportCellType.AMOUNT));
        // An empty metric id falls back to the plan amount. Otherwise the value stored for that
        // metric is read.
        BigDecimal amtVal = EmptyUtil.isEmpty(metricMemId) ? reportData.getPlanAmt()
                : reportData.getBigDecimalValueByMetric(metricMemId);

        //百分比度量值转换精度
        amtVal = MetricValueUtils.transferScaleIfPercent(metricMember.isPresent()
                && metricMember.get().getDataType().isPercent(), amtVal);
        reportCalcVal.setValue(amtVal);

        //汇总报表以来源ID列表作为数据ID
        reportCalcVal.setDataId(isSumPlanReport ? reportData.getSourceIdList() : reportData.getId());
        reportCalcVal.setDisplayVal(amtVal.toString());
        reportCalcVal.setDataCell(true);

        //原计划金额与上报计划金额不一致时标色
        if (metricMember.isPresent()
                && Objects.equals(metricMember.get().getTemplateMetricType(), TemplateMetricType.ORIGINALPLANAMT)) {
            // Highlighting applies only to ORIGINALPLANAMT cells and needs a REPORTPLANAMT member.
            // compareTo ignores scale, so 100.0 against 100.00 is not coloured, but an original
            // amount of 100 against a reported 120 gets APPROVED_COLOR.
            if (Objects.isNull(reportAmtMember)) {
                return;
            }
            BigDecimal reportPlanAmt = reportData.getBigDecimalValueByMetric(reportAmtMember.getId());
            if (Objects.compare(reportPlanAmt, amtVal, BigDecimal::compareTo) != 0) {
                reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
            }
        }
    }


    /**
     * @功能描述：返回ReportDataList
     */
    private List<ReportData> getReportDataList(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // Data cells take every plain-data match. The caller treats more than one as an error.
        if (reportCalcVal.isDataCell()) {
            List<Object> list = indexQueryMap.findList(dimensionInfo);
            return list.stream().map(dataMap::get).collect(Collectors.toList());
        }
        // Remark cells require the data source to be a Report. A match is kept only for the
        // reference period when the cell is a reference cell, and for the current report period
        // otherwise.
        Report currentReport = (Report) report;
        PeriodMember referencePeriodMember = currentReport.getReferencePeriodMember();

        List<Object> list = remarkIndexQueryMap.findList(dimensionInfo);
        return list.stream().map(remarkDataMap::get).filter(rd -> Objects.equals(rd.getReportPeriodId(),
                reportCalcVal.isReferenceCell() ? referencePeriodMember.getId() : currentReport.getCurrentReportPeriod().getId())).collect(Collectors.toList());
    }

}
