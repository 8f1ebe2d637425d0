/*
 * Metric values of report data: base metrics read a row's amount by template metric type, analysis
 * metrics compute a formula over base metric variables (PLAN_QUOTA, ...). Fills per-metric value
 * maps, splits rows into one row per metric, and adds amounts of chosen metric types between rows.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.formula.FormulaEngine;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class MetricValueUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    // 百分比字面量，如 10%
    private static final Pattern PERCENT_NUM = Pattern.compile("(\\d+(\\.\\d+)?)%");

    /**
     * The amount of a row for a metric type; derived types: available = plan - executed - locked,
     * execution difference = plan - executed, execution rate = executed / plan, deviation rate =
     * (executed - plan) / plan, adjustment = plan - approved. Rates of a zero plan are zero;
     * custom metrics have no amount (null).
     */
    public static BigDecimal getMetricValue(TemplateMetricType type, ReportData reportData) {
        switch (type) {
            case PLANREFERENCEAMT:
                return reportData.getPlanReferenceAmt();
            case PLANAMT:
            case FORECAST_AMT:
                return reportData.getPlanAmt();
            case LOCKAMT:
                return reportData.getLockAmt();
            case ACTMAT:
            case PRACTICAL_AMT:
                return reportData.getActAmt();
            case REPORTPLANAMT:
                return reportData.getReportPlanAmt();
            case ORIGINALPLANAMT:
                return reportData.getOriginalPlanAmt();
            case ADJUSTAMT:
                return zero(reportData.getPlanAmt()).subtract(zero(reportData.getOriginalPlanAmt()));
            case AVAILABLEAMT:
                return reportData.getAvailableAmt();
            case EXECUTEAMT:
                return zero(reportData.getPlanAmt()).subtract(zero(reportData.getActAmt()));
            case EXECUTEPERCENT:
                return divide(zero(reportData.getActAmt()), reportData.getPlanAmt());
            case DEVIATIONPERCENT:
                return divide(zero(reportData.getActAmt()).subtract(zero(reportData.getPlanAmt())), reportData.getPlanAmt());
            default:
                return null;
        }
    }

    /**
     * Writes a cube value into the amount field of the query result that the metric type names.
     */
    public static void setMetricValue(TemplateMetricType type, ReportDataQueryResult result, Object value) {
        BigDecimal amt = value == null ? null : new BigDecimal(value.toString());
        switch (type) {
            case PLANREFERENCEAMT:
                result.setPlanReferenceAmt(amt);
                break;
            case PLANAMT:
                result.setPlanAmt(amt);
                break;
            case LOCKAMT:
                result.setLockAmt(amt);
                break;
            case ACTMAT:
                result.setActAmt(amt);
                break;
            case REPORTPLANAMT:
                result.setReportPlanAmt(amt);
                break;
            case ORIGINALPLANAMT:
                result.setOriginalPlanAmt(amt);
                break;
            default:
                break;
        }
    }

    /**
     * Puts every template metric's value of the row into its metric map; with a metric scope, only
     * the metrics in it.
     */
    public static void fillMetricValMap(ReportDataQueryResult result, ReportTemplate template, List<Long> metricMemberScope) {
        ReportData amounts = new ReportData();
        amounts.setPlanAmt(result.getPlanAmt());
        amounts.setActAmt(result.getActAmt());
        amounts.setLockAmt(result.getLockAmt());
        amounts.setReportPlanAmt(result.getReportPlanAmt());
        amounts.setOriginalPlanAmt(result.getOriginalPlanAmt());
        amounts.setPlanReferenceAmt(result.getPlanReferenceAmt());
        for (MetricMember metricMember : templateMetricMembers(template)) {
            if (metricMemberScope == null || metricMemberScope.isEmpty() || metricMemberScope.contains(metricMember.getId())) {
                result.putMetricVal(metricMember.getId(), computeMetricValue(metricMember, amounts));
            }
        }
    }

    public static void fillMetricValMap(ReportData reportData, Report report) {
        fillMetricValMap(reportData, report, false);
    }

    /**
     * Puts the value of each template metric into the row's metric map; a row of the reference
     * period takes the reference metrics of the report's report type instead.
     */
    public static void fillMetricValMap(ReportData reportData, Report report, boolean isReferencePeriod) {
        List<MetricMember> metricMembers = isReferencePeriod
                ? referenceMetricMembers(report) : templateMetricMembers(report.getTemplate());
        for (MetricMember metricMember : metricMembers) {
            reportData.putMetricVal(metricMember.getId(), computeMetricValue(metricMember, reportData));
        }
    }

    /**
     * The base metric members (metric type BASE) of the system's metric dimension.
     */
    public static List<MetricMember> listAllBaseMetricMember(FundPlanSystem system) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (metricDim == null) {
            return new ArrayList<>(0);
        }
        return metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(m -> m.getMetricType() == null || m.getMetricType() == MetricMemberTypeEnum.BASE)
                .collect(Collectors.toList());
    }

    /**
     * The system's metric member of the given template metric type; null when there is none.
     */
    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType templateMetricType) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (metricDim == null) {
            return null;
        }
        return metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(m -> m.getTemplateMetricType() == templateMetricType)
                .findFirst().orElse(null);
    }

    /**
     * Replaces the report's amount rows by one row per template metric (see the list overload), from
     * metric maps refreshed with the rows' current amounts.
     */
    public static void splitMetric(Report report) {
        ReportTemplate template = report.getTemplate();
        report.getReportDataList().forEach(reportData -> fillMetricValMap(reportData, report));
        List<Long> metricIdList = templateMetricMembers(template).stream().map(MetricMember::getId).collect(Collectors.toList());
        report.setReportDataList(splitMetric(report.getReportDataList(), template, metricIdList));
        // the split rows carry the metric, so the report's template lays it out as its last column, shown, as a row's
        // cell is found by its visible dimensions; a summary plan report's rows are rebuilt from its template with the
        // lower orgs' unsplit rows, so its template keeps it out unless the template shows the metric as a column
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (metricTplDim != null && !metricIdList.isEmpty() && !template.getColDimList().contains(metricTplDim)
                && (!(report instanceof SumPlanReport) || metricTplDim.getLocation() == DimLocation.COL)) {
            template.getColDimList().add(metricTplDim);
            metricTplDim.setVisible(true);
        }
    }

    /**
     * One copy of each row per metric id: the metric dimension and the metric id are appended to
     * its dimensions and its value is the row's value of that metric. Only the first copy keeps
     * the row's amounts, so that each stored amount counts once. Rows are returned as is when the
     * template has no metric dimension.
     */
    public static List<ReportData> splitMetric(List<ReportData> reportDataList, ReportTemplate template, List<Long> metricIdList) {
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (metricTplDim == null || metricIdList == null || metricIdList.isEmpty()) {
            return new ArrayList<>(reportDataList);
        }
        List<ReportData> result = new ArrayList<>(reportDataList.size() * metricIdList.size());
        for (ReportData reportData : reportDataList) {
            for (Long metricId : metricIdList) {
                ReportData metricData = new ReportData(reportData);
                if (!metricId.equals(metricIdList.get(0))) {
                    dropAmounts(metricData);
                }
                metricData.getDimList().add(metricTplDim);
                metricData.getDimValList().add(metricId);
                metricData.setValue(reportData.getMetricValMap().get(metricId));
                result.add(metricData);
            }
        }
        return result;
    }

    /**
     * The template metric type that a verify-formula variable stands for.
     */
    public static TemplateMetricType switchType(ReportValueFormulaTypeEnum typeEnum) {
        switch (typeEnum) {
            case REPORT_QUOTA:
                return TemplateMetricType.REPORTPLANAMT;
            case ORIGIN_QUOTA:
                return TemplateMetricType.ORIGINALPLANAMT;
            case EXECUTED_QUOTA:
                return TemplateMetricType.ACTMAT;
            case PLAN_TEM_QUOTA:
                return TemplateMetricType.PLANREFERENCEAMT;
            case PRE_QUOTA:
                return TemplateMetricType.LOCKAMT;
            default:
                return TemplateMetricType.PLANAMT;
        }
    }

    /**
     * The base metric variables an analysis metric formula uses, in order of first use.
     * Example: "(PLAN_QUOTA-EXECUTED_QUOTA)/PLAN_QUOTA" gives [PLAN_QUOTA, EXECUTED_QUOTA].
     */
    public static List<ReportValueFormulaTypeEnum> splitFormulaBaseMetricType(String formula) {
        List<ReportValueFormulaTypeEnum> result = new ArrayList<>(4);
        if (formula == null) {
            return result;
        }
        Matcher matcher = Pattern.compile("[A-Z_]+").matcher(formula);
        while (matcher.find()) {
            for (ReportValueFormulaTypeEnum typeEnum : ReportValueFormulaTypeEnum.values()) {
                if (typeEnum.getValue().equals(matcher.group()) && !result.contains(typeEnum)) {
                    result.add(typeEnum);
                }
            }
        }
        return result;
    }

    /**
     * Evaluates the analysis metric's formula with each variable bound to the amount given for
     * its metric type (absent ones are zero); a division by zero or a bad formula gives zero.
     */
    public static BigDecimal computeByExpress(MetricMember analyseMetricMember, Map<TemplateMetricType, String> calculateParam) {
        Map<String, Object> variables = new HashMap<>(8);
        for (ReportValueFormulaTypeEnum typeEnum : splitFormulaBaseMetricType(analyseMetricMember.getValStr())) {
            String amt = calculateParam.get(switchType(typeEnum));
            variables.put(typeEnum.getValue(), amt == null ? BigDecimal.ZERO : new BigDecimal(amt));
        }
        try {
            Object result = FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(handleNum(analyseMetricMember.getValStr())), variables);
            return new BigDecimal(result.toString());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * A percent metric's ratio as a percentage with two decimals (0.8523 -> 85.23); other values
     * unchanged.
     */
    public static BigDecimal transferScaleIfPercent(boolean isPercent, BigDecimal value) {
        if (!isPercent || value == null) {
            return value;
        }
        return value.multiply(HUNDRED).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Turns percent literals of a formula script into plain numbers ("x0*10%" -> "x0*(10/100)").
     */
    public static String handleNum(String script) {
        return PERCENT_NUM.matcher(script).replaceAll("($1/100)");
    }

    /**
     * Adds the differences carried by an SDK row to the summary row, for the given metric types.
     */
    public static void updateSDKReportDataDiffAmt(List<TemplateMetricType> templateMetricTypes, ReportData sumReportData,
                                                  BatchSaveSDKReportData sdkReportData) {
        for (TemplateMetricType type : templateMetricTypes) {
            addAmt(type, sumReportData, sdkReportData.getDiffAmt(type));
        }
    }

    /**
     * Adds the source row's amounts of the given metric types to the target row, converted from
     * the source's amount unit to the target's.
     */
    public static void incrementalUpdateReportDataAmt(List<TemplateMetricType> templateMetricTypes, ReportData target, ReportData source) {
        for (TemplateMetricType type : templateMetricTypes) {
            BigDecimal amt = getMetricValue(type, source);
            if (amt != null && source.getAmountUnit() != null && target.getAmountUnit() != null) {
                amt = AmountUtil.convert(AmountUnitEnum.get(source.getAmountUnit().getNumber()),
                        AmountUnitEnum.get(target.getAmountUnit().getNumber()), amt);
            }
            addAmt(type, target, amt);
        }
    }

    private static void addAmt(TemplateMetricType type, ReportData reportData, BigDecimal amt) {
        if (amt == null) {
            return;
        }
        switch (type) {
            case PLANAMT:
                reportData.addPlanAmt(amt);
                break;
            case LOCKAMT:
                reportData.addLockAmt(amt);
                break;
            case ACTMAT:
                reportData.addActAmt(amt);
                break;
            case REPORTPLANAMT:
                reportData.addReportPlanAmt(amt);
                break;
            case ORIGINALPLANAMT:
                reportData.addOriginalPlanAmt(amt);
                break;
            case PLANREFERENCEAMT:
                reportData.addPlanReferenceAmt(amt);
                break;
            default:
                break;
        }
    }

    private static Object computeMetricValue(MetricMember metricMember, ReportData reportData) {
        if (metricMember.getMetricType() == MetricMemberTypeEnum.ANALYSE) {
            Map<TemplateMetricType, String> param = new HashMap<>(8);
            for (ReportValueFormulaTypeEnum typeEnum : splitFormulaBaseMetricType(metricMember.getValStr())) {
                TemplateMetricType type = switchType(typeEnum);
                param.put(type, zero(getMetricValue(type, reportData)).toPlainString());
            }
            return transferScaleIfPercent(metricMember.getDataType().isPercent(), computeByExpress(metricMember, param));
        }
        return getMetricValue(metricMember.getTemplateMetricType(), reportData);
    }

    private static List<MetricMember> templateMetricMembers(ReportTemplate template) {
        if (template == null || template.getMetrics() == null) {
            return Collections.emptyList();
        }
        return template.getMetrics().stream().map(TemplateMetric::getMetricMember).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static List<MetricMember> referenceMetricMembers(Report report) {
        if (report.getReportPeriodType() == null || report.getTemplate().getReportTypeList() == null) {
            return Collections.emptyList();
        }
        return report.getTemplate().getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                .map(TemplateReportType::getReferencePosList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    private static void dropAmounts(ReportData reportData) {
        reportData.setPlanAmt(null);
        reportData.setActAmt(null);
        reportData.setLockAmt(null);
        reportData.setHoldActAmt(null);
        reportData.setHoldLockAmt(null);
        reportData.setOffsetAmt(null);
        reportData.setReportPlanAmt(null);
        reportData.setOriginalPlanAmt(null);
        reportData.setPlanReferenceAmt(null);
        reportData.setPreCalcActAmt(null);
    }

    private static BigDecimal zero(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }

    private static BigDecimal divide(BigDecimal amt, BigDecimal base) {
        if (base == null || base.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return amt.divide(base, 6, RoundingMode.HALF_UP);
    }
}
