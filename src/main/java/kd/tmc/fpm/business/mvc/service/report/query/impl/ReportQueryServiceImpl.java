/*
 * Loads summary configuration snapshot ids for plan systems. It checks both id lists are
 * non-empty, queries fpm_report for enabled summary plans in those periods and systems, keeps one
 * snapshot id per system and turns each pair into a ReportSumConfigSnapDTO.
 */
package kd.tmc.fpm.business.mvc.service.report.query.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.mvc.service.dto.ReportSumConfigSnapDTO;
import kd.tmc.fpm.business.mvc.service.report.query.IReportQueryService;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportQueryServiceImpl implements IReportQueryService {

    @Override
    public List<ReportSumConfigSnapDTO> loadSummarySnapConfigIdByParam(List<Long> systemIds, List<Long> reportPeriodId) {
        // Empty id lists fail these assertions instead of producing an unrestricted query.
        FpmAssertUtil.isNotEmpty(systemIds, "system id is null");
        FpmAssertUtil.isNotEmpty(reportPeriodId, "reportPeriodId is null");

        String prop = "bodysys,summaryconfigsnp";
        // All four filters must hold: period and system within the lists, enabled status, and
        // summary plan type.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("reportperiod", "in", reportPeriodId),
                new QFilter("bodysys", "in", systemIds),
                new QFilter("planstatus", "=", ReportStatus.ENABLE.getVal()),
                new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())
        };
        Map<Long, Long> systemMap = new HashMap<>(16);
        try (DataSet planSet = QueryServiceHelper.queryDataSet("IReportQueryServiceImpl.loadSummarySnapConfigIdByParam",
                "fpm_report", prop, qFilters, "")) {
            // Distinct removes duplicate (system, snapshot) pairs coming from several reports.
            try (DataSet distinct = planSet.distinct()) {
                while (distinct.hasNext()) {
                    Row next = distinct.next();
                    // When one system has several snapshots the first row read wins; no sort order
                    // is given, so which one is kept follows query row order.
                    systemMap.putIfAbsent(next.getLong("bodysys"), next.getLong("summaryconfigsnp"));
                }
            }
        }
        // No matching plans returns a new empty mutable list.
        if (EmptyUtil.isEmpty(systemMap)) {
            return new ArrayList<>(0);
        }
        List<ReportSumConfigSnapDTO> result = new ArrayList<>(systemMap.size());
        // HashMap iteration gives the DTOs in no particular order.
        systemMap.forEach((k,v)->{
            ReportSumConfigSnapDTO snapDTO = new ReportSumConfigSnapDTO();
            snapDTO.setSystemId(k);
            snapDTO.setSnapId(v);
            result.add(snapDTO);
        });
        return result;
    }
}
