/*
 * Narrows a report data query before it runs, using the statuses on the analysis header and the
 * template type. For a detail template it only switches the query to the detail table. For any
 * other template it looks up matching fpm_report records and drops summary plans that are not
 * enabled. It then restricts the query to the remaining report ids, or cancels it if none remain.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

public class SynthesisRelationQueryConditionProcessor implements QueryConditionProcessor<ReportDataQueryObject> {
    /**
     * Supplies the report statuses, bill states and body system id used both on the query object
     * and in the fpm_report lookup.
     */
    private AnalysisHeader header;
    // 模版行
    public ReportTemplate template;

    public SynthesisRelationQueryConditionProcessor(AnalysisHeader header, ReportTemplate template) {
        this.template = template;
        this.header = header;

    }


    @Override
    public void beforeSearch(ReportDataQueryObject reportDataQueryObject) {
        // 设置查询的报表状态
        reportDataQueryObject.setReportStatuss(header.getReportStatusList());
        // 设置查询的单据状态
        reportDataQueryObject.setBillStateList(header.getBillStateList());
        // Sets the effect flag to null, leaving status filtering to the two header lists set
        // above.
        reportDataQueryObject.setEffectFlag(null);
        // 明细模板查询明细表
        if(template.getTemplateType().isDetail()){
            // Detail templates return here without a report lookup, so the report-id restriction
            // and the summary-plan check below never apply to them.
            reportDataQueryObject.setMainTable(false);
            reportDataQueryObject.setTemplateType(TemplateType.DETAIL);
            return;
        }

        DynamicObjectCollection needQueryReports = getNeedQueryReports(reportDataQueryObject);
        // No matching report means nothing to query, so the search is cancelled rather than run
        // without report ids.
        if(EmptyUtil.isEmpty(needQueryReports)){
            reportDataQueryObject.setNeedSearch(false);
            return;
        }
        List<DynamicObject> filterReportDOList = new ArrayList<>(needQueryReports.size());
        // Keeps every report except a summary plan whose plan status is not ENABLE. Example: a
        // summary plan in any other status is skipped, while a non-summary plan in that same
        // status is kept.
        for (DynamicObject needQueryReport : needQueryReports) {
            // 如果是汇总计划，不是生效状态，不查询数据
            if(ReportPlanType.SUMPLAN.getNumber().equals(needQueryReport.getString("reportplantype")) && !ReportStatus.ENABLE.getVal().equals(needQueryReport.getString("planstatus"))){
                continue;
            }
            filterReportDOList.add(needQueryReport);
        }

        // If every report found was a non-enabled summary plan, the search is cancelled the same
        // way.
        if(EmptyUtil.isEmpty(filterReportDOList)){
            reportDataQueryObject.setNeedSearch(false);
            return;
        }


        List<Long> reportIds = filterReportDOList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        // From here on the search is limited to these report ids.
        reportDataQueryObject.setReportIdS(reportIds);
    }

    /**
     * Reads id, plan type and plan status from fpm_report for reports that match the header's bill
     * states and plan statuses, the query's report type, the header's body system and a main-table
     * template.
     */
    private DynamicObjectCollection getNeedQueryReports(ReportDataQueryObject queryObject){

        QFilter qFilter = new QFilter("billstatus", "in", header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toSet()));
        qFilter.and(new QFilter("planstatus", "in", header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        qFilter.and(new QFilter("reportperiod.reporttype", "=", queryObject.getReportTypeId()));
        qFilter.and(new QFilter("bodysys", "=", header.getBodySystemId()));
        qFilter.and(new QFilter("template.ismaintable", "=", "1"));

        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        // A non-empty org id list, as set by the multi-organization path, takes precedence;
        // otherwise only the single report org id is matched.
        if (EmptyUtil.isNoEmpty(reportOrgIds)) {
            qFilter.and(new QFilter("reportorg", "in", reportOrgIds));
        } else {
            qFilter.and(new QFilter("reportorg", "=", queryObject.getReportOrgId()));
        }

        return QueryServiceHelper.query("fpm_report", "id,reportplantype,planstatus", qFilter.toArray());
    }
}
