/*
 * Jobs 50-58: the report service generates, loads, saves, submits and audits plan reports on a small
 * plan system (org, period, currency, subject and metric dimensions) kept in the entity store.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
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
        assertTrue(save("130").isSuccess());
        assertEquals(List.of(130, 50), planAmts(800L));
    }

    /** An amount out of range is refused and nothing is written. */
    @Test
    void saveReportRejectsAmountOutOfRange() throws Exception {
        FpmOperateResult<Boolean> result = save("1E+20");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessageList().get(0).contains("超出最大数值范围"), result.getMessageList().toString());
        assertEquals(List.of(100, 50), planAmts(800L));
    }

    private FpmOperateResult<Boolean> save(String salesPlanAmt) {
        Launcher.load(data);
        Report report = service().loadReport(800L, system(), false).getData();
        ReportData sales = report.getReportDataList().get(0);
        sales.setPlanAmt(new BigDecimal(salesPlanAmt));
        sales.setDirty(true);
        return service().saveReport(report, system());
    }

    private static List<Integer> planAmts(Long reportId) {
        return Store.get("fpm_report", reportId).getDynamicObjectCollection("maindimentry").stream()
                .map(r -> ((Number) r.get("planamt")).intValue()).collect(Collectors.toList());
    }

    /** Job 54: submitting initialises the reports and flags a report without amounts as zero. */
    @Test
    void batchSubmitInitialisesReports() throws Exception {
        Launcher.run(ReportBizService.class.getName(), "batchSubmitReport",
                data.replace("\"planamt\": 70.0", "\"planamt\": 0.0"), "[800, 801]");
        assertEquals(List.of("true false", "true true"), Store.all("fpm_report").stream()
                .map(r -> r.get("initflag") + " " + r.get("zeroreport")).collect(Collectors.toList()));
    }

    /** Job 55: without a summary org, auditing makes the report and its sub report effective and takes the pre-calculated actual amounts. */
    @Test
    void auditReportMakesReportsEffective() throws Exception {
        for (String table : new String[]{"t_fpm_report", "t_fpm_reportdatamain"}) {
            DB.execute(DBRoute.of("fpm"), "delete from " + table + " where fid in (800, 801)");
        }
        String tables = "{\"$tables\": {\"t_fpm_report\": [{\"fid\": 800, \"fplanstatus\": \"B\"}, {\"fid\": 801, \"fplanstatus\": \"B\"}],"
                + " \"t_fpm_reportdatamain\": [{\"fid\": 800, \"fentryid\": 8001, \"fplanamt\": 100, \"fprecalcrealamt\": 30, \"feffectflag\": \"0\"},"
                + " {\"fid\": 801, \"fentryid\": 8011, \"fplanamt\": 70, \"fprecalcrealamt\": 7, \"feffectflag\": \"0\"}]}," + data.substring(data.indexOf('{') + 1);
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(ReportBizService.class.getName(), "auditReport", tables, "[800, [801], null, true]");
        assertTrue(result.isSuccess());
        assertEquals(List.of("800 C", "801 C"), sql("select concat_ws(' ', fid, fplanstatus) from t_fpm_report where fid in (800, 801) order by fid"));
        assertEquals(List.of("8001 1 100 30", "8011 1 70 0"),
                sql("select concat_ws(' ', fentryid, feffectflag, cast(freportplanamt as int), cast(frealamt as int)) from t_fpm_reportdatamain where fid in (800, 801) order by fentryid"));
    }

    /** Job 56: a report is withdrawn by the host's unsubmit operation, run as a service; a user operation leaves that to the host. */
    @Test
    void unSubmitReportRunsTheUnsubmitOperation() throws Exception {
        Launcher.load(data);
        List<String> runs = new ArrayList<>();
        OperationServiceHelper.register("fpm_report", "unsubmit", (bills, option) -> {
            runs.add(bills[0].getPkValue() + " " + option.getVariableValue("ReportOpType"));
            return new OperationResult();
        });
        Report report = service().loadReport(800L, system(), false).getData();
        assertTrue(service().unSubmitReport(report, ReportOpType.OP).isSuccess());
        assertEquals(List.of(), runs);
        assertTrue(service().unSubmitReport(report, ReportOpType.SERVICE).isSuccess());
        assertEquals(List.of("800 " + ReportOpType.SERVICE.getNumber()), runs);
    }

    private static List<String> sql(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.of("fpm"), sql)) {
            while (dataSet.hasNext()) {
                rows.add(String.valueOf(dataSet.next().get(0)));
            }
        }
        return rows;
    }
}
