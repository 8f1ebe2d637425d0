/*
 * Jobs 50-58: the report service generates, loads, saves, submits and audits plan reports on a small
 * plan system (org, period, currency, subject and metric dimensions) kept in the entity store.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class ReportBizServiceTest {

    private String data;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        data = IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8);
    }

    private static IReportBizService service() {
        return FpmServiceFactory.getBizService(IReportBizService.class);
    }

    private static FundPlanSystem system() {
        return FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
    }

    private static List<String> cells(Report report) {
        return report.getReportDataList().stream().map(d -> d.getDimValList().get(3) + "/" + d.getDimValList().get(4) + "=" + d.getValue())
                .collect(Collectors.toList());
    }

    /** Job 51: the report comes back with its rows split by metric (plan and actual). */
    @Test
    void loadReportSplitsMetrics() throws Exception {
        @SuppressWarnings("unchecked")
        FpmOperateResult<Report> result = (FpmOperateResult<Report>) Launcher.run(ReportBizService.class.getName(), "loadReport", data, "800");
        assertTrue(result.isSuccess());
        assertEquals(List.of("1301/1401=100.0", "1301/1402=20.0", "1302/1401=50.0", "1302/1402=5.0"), cells(result.getData()));
    }

    /** Job 53: a changed plan amount is saved to the report's main entry. */
    @Test
    void saveReportWritesAmounts() throws Exception {
        Launcher.load(data);
        Report report = service().loadReport(800L, system(), false).getData();
        ReportData sales = report.getReportDataList().get(0);
        sales.setPlanAmt(new BigDecimal("130"));
        sales.setDirty(true);
        FpmOperateResult<Boolean> result = service().saveReport(report, system());
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        System.out.println("DBG " + cells(report) + report.getReportDataList().stream().map(d -> d.getId() + ":" + d.getPlanAmt() + ":" + d.getMetricValMap()).collect(Collectors.toList()));
        assertEquals(List.of("130.0", "50.0"), Store.get("fpm_report", 800L).getDynamicObjectCollection("maindimentry").stream()
                .map(r -> String.valueOf(r.get("planamt"))).collect(Collectors.toList()));
    }
}
