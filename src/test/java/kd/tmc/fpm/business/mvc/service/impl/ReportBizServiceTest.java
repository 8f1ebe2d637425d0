/*
 * Jobs 50-58: the report service generates, loads, rolls, saves, submits, audits, withdraws and recalculates plan reports on a small
 * plan system (org, period, currency, subject and metric dimensions) kept in the entity store.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.FpmContext;
import launcher.Launcher;

/**
 * Tests for the report business service run against the in-memory entity store, which each test
 * fills from JSON resources. Some tests call the service directly. Others go through Launcher.run,
 * which takes a class name, a method or chain of methods, the store data and the arguments.
 */
class ReportBizServiceTest {

    /**
     * Raw JSON of report.json, kept as a string so tests can edit it with text replacement or by
     * parsing it before loading.
     */
    private String data;

    /**
     * Runs before every test, so no entity from an earlier test reaches the next one.
     */
    @BeforeEach
    void load() throws Exception {
        // Empties the store before the resource is read; tests that load data themselves rely on
        // starting from nothing.
        Store.clear();
        // Only reads the text; nothing enters the store until a test calls Launcher.load or
        // Launcher.run with it.
        data = IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8);
    }

    /**
     * Fetches the service from the factory on each call instead of holding one across tests.
     */
    private static IReportBizService service() {
        return FpmServiceFactory.getBizService(IReportBizService.class);
    }

    /**
     * Plan system 7 is the system every fixture here refers to through bodysys or systemId, so
     * report loads and saves pass it alongside the report.
     */
    private static FundPlanSystem system() {
        return FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
    }

    /**
     * Formats each row as the dimension values at positions 3 and 4 plus its value; for report 800
     * these are subject and metric, for example 1301/1401=100.0.
     */
    private static List<String> cells(Report report) {
        return report.getReportDataList().stream().map(d -> d.getDimValList().get(3) + "/" + d.getDimValList().get(4) + "=" + d.getValue())
                .collect(Collectors.toList());
    }

    /** Job 50: generating with a summary config gives the planning orgs their numbered reports, the summary org its
        summary report and summary record, and the record is summed at once through the summing queue. */
    @Test
    void generateReportsWithSummaryRecord() throws Exception {
        // OrderedField keeps the JSON keys in file order, so entities are written back to the
        // store in a predictable order.
        JSONObject root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("sumplan.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // Drops the reports, template copies and summary records from the fixture, so every one
        // asserted below was created by the generation call.
        for (String generated : new String[]{"fpm_report", "fpm_template_bak", "fpm_reportplansum"}) {
            root.remove(generated);
        }
        // First day of the current month; the period members are moved around it so the generated
        // reports fall in the present.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        // Member 1101 becomes the current month: from its first day to the day before the next
        // month starts, which is the month's last day.
        root.getJSONArray("fpm_member").stream().map(JSONObject.class::cast).filter(m -> m.getLongValue("id") == 1101L)
                .forEach(m -> m.putAll(Map.of("startdate", month.toString(), "enddate", month.plusMonths(1).minusDays(1).toString())));
        // Member 1100 becomes the whole current year: withDayOfYear(1) gives January 1 and
        // withMonth(12).withDayOfMonth(31) gives December 31.
        root.getJSONArray("fpm_member").stream().map(JSONObject.class::cast).filter(m -> m.getLongValue("id") == 1100L)
                .forEach(m -> m.putAll(Map.of("startdate", month.withDayOfYear(1).toString(), "enddate", month.withMonth(12).withDayOfMonth(31).toString())));
        // Preparation 70 ties system 7 to report type 300; its id is the argument passed to
        // generateReportByPrepareId below.
        root.put("fpm_reportpreparation", List.of(Map.of("id", 70, "number", "RP1", "bodysys", Map.of("id", 7),
                "reporttype", Map.of("id", 300), "ratedatetype", "report_start_cur")));
        // A single user row with id 1 is added to the store next to the preparation.
        root.put("bos_user", List.of(Map.of("id", 1)));

        // The JSON string is loaded into the store first, then the method runs with the argument
        // "70".
        @SuppressWarnings("unchecked")
        FpmOperateResult<List<Long>> result = (FpmOperateResult<List<Long>>) Launcher.run(ReportBizService.class.getName(),
                "generateReportByPrepareId", root.toJSONString(), "70");
        // The message list is passed as the failure text so a refused generation shows why.
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        // A list comparison, so order counts: the two planning orgs' reports come first and the
        // summary org 1000's report comes last.
        assertEquals(List.of("1001 reportplan Plan", "1002 reportplan Plan", "1000 sumplan Sum"), Store.all("fpm_report").stream()
                .map(r -> r.get("reportorg.id") + " " + r.get("reportplantype") + " " + r.get("name")).collect(Collectors.toList()));
        // each new report has a bill number of its own
        assertEquals(3, Store.all("fpm_report").stream().map(r -> r.getString("billno")).filter(Objects::nonNull).distinct().count());
        // Only the first summary record is read.
        DynamicObject record = Store.all("fpm_reportplansum").get(0);
        // The summary record belongs to org 1000 and points at the third report, the summary
        // report checked above.
        assertEquals("1000 " + Store.all("fpm_report").get(2).getPkValue(), record.get("reportorg.id") + " " + record.get("sumreportids"));
        // Exactly one queue record exists, and its status shows it was already processed.
        assertEquals(List.of("fin"), Store.all("tmc_mq_record").stream().map(r -> r.getString("msgstatus")).collect(Collectors.toList()));
    }

    /** Job 51: the report comes back with its rows split by metric (plan and actual). */
    @Test
    void loadReportSplitsMetrics() throws Exception {
        // The argument "800" is the id of the report to load.
        @SuppressWarnings("unchecked")
        FpmOperateResult<Report> result = (FpmOperateResult<Report>) Launcher.run(ReportBizService.class.getName(), "loadReport", data, "800");
        assertTrue(result.isSuccess());
        // Each subject comes back as two rows, first metric 1401 (plan) and then 1402 (actual), so
        // Sales 100 plan and 20 actual come before Rent.
        assertEquals(List.of("1301/1401=100.0", "1301/1402=20.0", "1302/1401=50.0", "1302/1402=5.0"), cells(result.getData()));
    }

    /** Job 51 with a reference period: February's report shows January's actual amounts as its reference column, and its
        opening balance (Tax, which Rent closes into) takes January's closing actual amount. */
    @Test
    void loadReportWithReferencePeriod() throws Exception {
        // Parsed rather than edited as text, because several nested entities are changed.
        JSONObject root = JSON.parseObject(data, Feature.OrderedField);
        root.getJSONArray("fpm_member").stream().map(JSONObject.class::cast).forEach(m -> {
            // Rent (1302) is set to close into 1303, and 1303 is set to open from it with its plan
            // amount filled automatically.
            if (m.getLongValue("id") == 1302L) {
                m.putAll(Map.of("perioddirection", "ending", "associateaccount", Map.of("id", 1303)));
            } else if (m.getLongValue("id") == 1303L) {
                m.putAll(Map.of("perioddirection", "beginning", "planamtauto", true));
            }
        });
        // The first template is the one report 801 uses here; it gains actual (1402) as a
        // reference column and a manual account row for 1303.
        JSONObject template = root.getJSONArray("fpm_template_bak").getJSONObject(0);
        template.getJSONArray("reporttypeentry").getJSONObject(0).put("newreferencepos", List.of(Map.of("fbasedataid", Map.of("id", 1402))));
        template.put("accountentry", List.of(Map.of("id", 6601, "account", Map.of("id", 1303), "inputtype", "manual")));
        // February's report 801, now of org 1001, refers to January and holds an opening balance of 0
        JSONObject february = root.getJSONArray("fpm_report").getJSONObject(1);
        // The row's orgmem is changed next to match the new report org 1001.
        february.putAll(Map.of("reportorg", Map.of("id", 1001), "referenceperiod", Map.of("id", 1101)));
        JSONObject sales = february.getJSONArray("maindimentry").getJSONObject(0);
        sales.put("orgmem", 1001);
        // The opening row copies Sales's other dimensions, then takes its own id, subject 1303 and
        // zero amounts.
        JSONObject opening = (JSONObject) sales.clone();
        opening.putAll(Map.of("id", 8012, "subjectmem", 1303, "planamt", 0.0, "orgplanamt", 0.0));
        february.getJSONArray("maindimentry").add(opening);
        // Each main row is paired with a detail entry through maindimdataid, so the new row 8012
        // gets one too.
        february.getJSONArray("detailentry").add(Map.of("id", 8112, "maindimdataid", 8012, "remark", ""));

        @SuppressWarnings("unchecked")
        FpmOperateResult<Report> result = (FpmOperateResult<Report>) Launcher.run(ReportBizService.class.getName(), "loadReport", root.toJSONString(), "801");
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        // February's own rows come first, then the January (1101) reference rows. Tax's plan
        // amount 5.0 is January's Rent actual 5.0 from the last row, and it replaces the stored 0.
        assertEquals(List.of("1102/1301/1401=70.0", "1102/1301/1402=0.0", "1102/1303/1401=5.0", "1102/1303/1402=0.0",
                "1101/1301/1402=20.0", "1101/1302/1402=5.0"), result.getData().getReportDataList().stream()
                .map(d -> d.getDimValByDimType(DimensionType.PERIOD) + "/" + d.getDimValByDimType(DimensionType.SUBJECTS) + "/"
                        + d.getDimValByDimType(DimensionType.METRIC) + "=" + d.getValue()).collect(Collectors.toList()));
    }

    /** Job 53, run as the README runs it: the report is loaded, a plan amount changed, and saved to the report's main entry. */
    @Test
    void saveReportWritesAmounts() throws Exception {
        // Each step's result is $n, counted from 1: $1 is the system and $4 the first report row.
        // The argument array gives one entry per step, with null where a step takes none.
        List<?> steps = (List<?>) Launcher.run(ReportBizService.class.getName(), "kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository"
                + ".loadSystem(long)+loadReport(Long,FundPlanSystem,boolean)+$2.getReportDataList+$3.get+$4.setPlanAmt+$4.setDirty+saveReport",
                data, "[7, [800, \"$1\", false], null, 0, 130, true, [\"$2\", \"$1\"]]");
        // Seven steps, so the saveReport result is at index 6.
        assertTrue(((FpmOperateResult<?>) steps.get(6)).isSuccess());
        // Only the changed first row moves, from 100 to 130; the second row keeps 50.
        assertEquals(List.of(130, 50), planAmts(800L));
    }

    /** An amount out of range is refused and nothing is written. */
    @Test
    void saveReportRejectsAmountOutOfRange() throws Exception {
        // 1E+20 is far beyond the stored amount's range; the check on the first message below
        // expects the range error.
        FpmOperateResult<Boolean> result = save("1E+20");
        assertFalse(result.isSuccess());
        assertTrue(result.getMessageList().get(0).contains("超出最大数值范围"), result.getMessageList().toString());
        // Both stored amounts stay as loaded, so a refused save leaves the report untouched.
        assertEquals(List.of(100, 50), planAmts(800L));
    }

    /**
     * Takes the same steps as the launcher chain in saveReportWritesAmounts, done in plain Java:
     * load, change the first row's plan amount, mark it dirty, save.
     */
    private FpmOperateResult<Boolean> save(String salesPlanAmt) {
        // The store was cleared before the test, so the data has to be loaded before the report
        // can be read.
        Launcher.load(data);
        Report report = service().loadReport(800L, system(), false).getData();
        ReportData sales = report.getReportDataList().get(0);
        sales.setPlanAmt(new BigDecimal(salesPlanAmt));
        sales.setDirty(true);
        return service().saveReport(report, system());
    }

    /**
     * Reads the stored main entry rows of the report straight from the store, in stored order,
     * with each plan amount cut to an int.
     */
    private static List<Integer> planAmts(Long reportId) {
        return Store.get("fpm_report", reportId).getDynamicObjectCollection("maindimentry").stream()
                .map(r -> ((Number) r.get("planamt")).intValue()).collect(Collectors.toList());
    }

    /** Job 54: submitting initialises the reports and flags a report without amounts as zero. */
    @Test
    void batchSubmitInitialisesReports() throws Exception {
        // Setting plan amount 70.0 to 0.0 leaves report 801 without amounts, while 800 keeps 100
        // and 50.
        Launcher.run(ReportBizService.class.getName(), "batchSubmitReport",
                data.replace("\"planamt\": 70.0", "\"planamt\": 0.0"), "[800, 801]");
        // Both reports are marked initialised; only 801 is flagged as a zero report.
        assertEquals(List.of("true false", "true true"), Store.all("fpm_report").stream()
                .map(r -> r.get("initflag") + " " + r.get("zeroreport")).collect(Collectors.toList()));
    }

    /** Job 55: without a summary org, auditing makes the report and its sub report effective and takes the pre-calculated actual amounts. */
    @Test
    void auditReportMakesReportsEffective() throws Exception {
        // Loaded first and then edited in the store, so the audit sees submitted reports with
        // not-yet-effective rows.
        Launcher.load(data);
        for (long id : new long[]{800L, 801L}) {
            Store.get("fpm_report", id).set("planstatus", "B");
            Store.get("fpm_report", id).getDynamicObjectCollection("maindimentry").forEach(r -> {
                r.set("effectflag", "0");
                // Report 800's rows get 30 as their pre-calculated actual amount, and report 801's
                // rows get 7.
                r.set("precalcrealamt", BigDecimal.valueOf(id == 800L ? 30 : 7));
            });
        }
        // The store is not reloaded, so the edits above stay; the arguments are report 800, sub
        // report list [801], null, and true.
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(ReportBizService.class.getName(), "auditReport", null, "[800, [801], null, true]");
        assertTrue(result.isSuccess());
        // Read back by SQL from the report table, so the check covers what reached the database.
        assertEquals(List.of("800 C", "801 C"), sql("select concat_ws(' ', fid, fplanstatus) from t_fpm_report where fid in (800, 801) order by fid"));
        // All three rows are effective (1). Report 800's two rows show actual amount 30, and
        // report 801's row 8011 shows 0.
        assertEquals(List.of("8001 1 100 30", "8002 1 50 30", "8011 1 70 0"),
                sql("select concat_ws(' ', fentryid, feffectflag, cast(freportplanamt as int), cast(frealamt as int)) from t_fpm_reportdatamain where fid in (800, 801) order by fentryid"));
    }

    /** Job 55 with a summary org, run as its caller runs it (the summary org, system and period put first): the head office's
        summary rows, stored without sources, become the sum of the audited reports' amounts, also on templates that show
        the metric as a column. */
    @Test
    void auditReportPushesIntoSumReport() throws Exception {
        JSONObject root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("sumplan.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // Every template gains a column dimension setting for dimension 105 restricted to member
        // 1401, so the metric is laid out as a column.
        root.getJSONArray("fpm_template_bak").stream().map(JSONObject.class::cast).forEach(t -> t.getJSONArray("dimsettingentry").add(Map.of(
                "id", t.getLongValue("id") * 10, "sequence", 5, "type", "col", "dimbd", Map.of("id", 105),
                "plantemplatemember", List.of(Map.of("fbasedataid", Map.of("id", 1401))))));
        // Builds summary rows from the first report's rows: new id = id + 50, org 1000, zero
        // amounts, each with its own detail entry at id + 100.
        JSONArray sumRows = new JSONArray();
        JSONArray details = new JSONArray();
        for (Object row : root.getJSONArray("fpm_report").getJSONObject(0).getJSONArray("maindimentry")) {
            JSONObject sumRow = (JSONObject) ((JSONObject) row).clone();
            sumRow.putAll(Map.of("id", sumRow.getLongValue("id") + 50, "orgmem", 1000, "planamt", 0.0, "orgplanamt", 0.0));
            sumRows.add(sumRow);
            details.add(Map.of("id", sumRow.getLongValue("id") + 100, "maindimdataid", sumRow.getLongValue("id"), "remark", ""));
        }
        // The third report, the summary report, gets these source-less rows, which the audits are
        // expected to fill.
        root.getJSONArray("fpm_report").getJSONObject(2).putAll(Map.of("maindimentry", sumRows, "detailentry", details));
        // The context values put below would otherwise stay for later tests, so the finally block
        // clears them.
        try {
            // Steps: load system 7, load the org members of 1000, get the context, put the member
            // map, system and period 1101 into it, then audit 5019 and 5020 with summary org 1000.
            List<?> steps = (List<?>) Launcher.run(ReportBizService.class.getName(), "kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository"
                    + ".loadSystem(long)+kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository.getOrgDimMembers"
                    + "+kd.tmc.fpm.common.bean.FpmContext.get+$3.put+$3.put+$3.put+auditReport+auditReport", root.toJSONString(),
                    "[7, [1000], null, [\"dimMemberMap\", \"$2\"], [\"fundSystem\", \"$1\"], [\"periodId\", 1101], [5019, [], 1000, true],"
                    + " [5020, [], 1000, true]]");
            // Steps 7 and 8, the two audits, are at indexes 6 and 7.
            assertTrue(((FpmOperateResult<?>) steps.get(6)).isSuccess() && ((FpmOperateResult<?>) steps.get(7)).isSuccess());
        } finally {
            FpmContext.get().clear();
        }
        // Sales is the sum of the audited reports: 5019's 100 plus 5020's 60 gives 160.
        assertEquals(List.of(160, 50), planAmts(5029L));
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
        // With a user operation the service succeeds without invoking unsubmit, so nothing is
        // recorded.
        assertTrue(service().unSubmitReport(report, ReportOpType.OP).isSuccess());
        assertEquals(List.of(), runs);
        assertTrue(service().unSubmitReport(report, ReportOpType.SERVICE).isSuccess());
        // The service-run withdrawal calls unsubmit once, for report 800, with the SERVICE type
        // number.
        assertEquals(List.of("800 " + ReportOpType.SERVICE.getNumber()), runs);
    }

    /** Job 52: a rolling report takes over the previous period report's effective rows of the periods they share. */
    @Test
    void loadRollDataFromPreviousPeriod() throws Exception {
        // The same fixture is used twice, once as is and once with rolling turned off.
        String roll = IOUtils.toString(getClass().getResourceAsStream("roll.json"), StandardCharsets.UTF_8);
        assertEquals(List.of("1102/1301=70"), rollRows(roll));
        // With isroll false, nothing is carried over.
        assertEquals(List.of(), rollRows(roll.replace("\"isroll\": true", "\"isroll\": false")));
    }

    /** Org 1001's February report (5050, February and March) rolled from its January report (5019, January and February). */
    private static List<String> rollRows(String data) {
        // rollRows runs twice in one test, so it clears the store itself instead of relying on the
        // per-test setup.
        Store.clear();
        Launcher.load(data);
        // Read through the repository, since loadRollReportData receives the report itself.
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(5050L);
        FpmOperateResult<List<ReportData>> result = service().loadRollReportData(report, system());
        assertTrue(result.isSuccess());
        // Here position 2 is the period and position 3 the subject, for example 1102/1301=70.
        return result.getData().stream().map(d -> d.getDimValList().get(2) + "/" + d.getDimValList().get(3) + "=" + d.getPlanAmt().intValue())
                .collect(Collectors.toList());
    }

    /** Job 58: recalculating a plan report and its fixed sub report takes the sub report's totals into the main report. */
    @Test
    void recalculateTakesSubReportIntoMain() throws Exception {
        // The sub report 5040 is recalculated together with its main report 5019 in one call.
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(ReportBizService.class.getName(), "recalculateReportPlanAmt",
                withSubReport().toJSONString(), "{\"reportIds\": [5019, 5040], \"systemId\": 7}");
        assertTrue(result.isSuccess());
        // 5019's rows take the sub report's Sales 25 and Rent 5.
        assertEquals(List.of(25, 5), planAmts(5019L));
        // Org 1002's report 5020 keeps 60 and 10; only the sub report's own main report changes.
        assertEquals(List.of(60, 10), planAmts(5020L));
    }

    /** Job 58 with an emptied detail sub report (template 630, where the plan template fills Rent): the main report's
        effective Rent is cleared. */
    @Test
    void recalculateClearsSubjectOfEmptyDetailSubReport() throws Exception {
        JSONObject root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("sumplan.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        JSONObject mainTemplate = root.getJSONArray("fpm_template_bak").getJSONObject(0);
        // Rent on the main template is entered through detail template 630 instead of by hand.
        mainTemplate.put("accountentry", List.of(Map.of("id", 6011, "account", Map.of("id", 1302), "inputtype", "detail",
                "childtemplate", Map.of("id", 630))));
        // The detail template copies the main one and then becomes a detail, non-main template
        // 630, with Rent entered manually.
        JSONObject detailTemplate = (JSONObject) mainTemplate.clone();
        detailTemplate.putAll(Map.of("id", 5061, "ismaintable", false, "templatetype", "detail", "templateid", Map.of("id", 630),
                "accountentry", List.of(Map.of("id", 6012, "account", Map.of("id", 1302), "inputtype", "manual"))));
        root.getJSONArray("fpm_template_bak").add(detailTemplate);
        // Rent must already be effective in the main report for the clearing to be visible.
        root.getJSONArray("fpm_report").getJSONObject(0).getJSONArray("maindimentry").forEach(r -> ((JSONObject) r).put("effectflag", "1"));
        // Detail report 5060 copies report 5019's header but has no rows, so Rent's total from it
        // is empty.
        JSONObject detailReport = (JSONObject) root.getJSONArray("fpm_report").getJSONObject(0).clone();
        detailReport.putAll(Map.of("id", 5060, "templatebak", Map.of("id", 5061), "template", Map.of("id", 630),
                "parenttemplate", Map.of("id", 600), "maindimentry", List.of(), "detailentry", List.of()));
        root.getJSONArray("fpm_report").add(detailReport);

        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(ReportBizService.class.getName(), "recalculateReportPlanAmt",
                root.toJSONString(), "{\"reportIds\": [5019, 5060], \"systemId\": 7}");
        assertTrue(result.isSuccess());
        // Sales keeps 100 and Rent drops to 0.
        assertEquals(List.of(100, 0), planAmts(5019L));
    }

    /** Job 53 on a sub report: its saved amounts go into the main report's stored rows. */
    @Test
    void saveSubReportSumsIntoMain() throws Exception {
        // Loaded directly because the service is called in Java below.
        Launcher.load(withSubReport().toJSONString());
        Report sub = service().loadReport(5040L, system(), false).getData();
        // Picks Rent's plan row by dimension values instead of position.
        ReportData rent = sub.getReportDataList().stream().filter(d -> d.getDimValList().containsAll(List.of(1302L, 1401L))).findFirst().get();
        rent.setPlanAmt(new BigDecimal("92"));
        rent.setDirty(true);
        assertTrue(service().saveReport(sub, system()).isSuccess());
        // Both main rows follow the sub report: Sales 25 as stored there, and Rent the saved 92.
        assertEquals(List.of(25, 92), planAmts(5019L));
    }

    /** sumplan.json with a fixed sub template (620) of the plan template (600), and org 1001's sub report 5040 on it
        (Sales 25, Rent 5). */
    private JSONObject withSubReport() throws Exception {
        JSONObject root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("sumplan.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // Template 5017 is copied as 5041, a non-main template on template 620.
        JSONObject subTemplate = (JSONObject) root.getJSONArray("fpm_template_bak").stream().map(JSONObject.class::cast)
                .filter(t -> t.getLongValue("id") == 5017L).findFirst().get().clone();
        subTemplate.putAll(Map.of("id", 5041, "ismaintable", false, "templateid", Map.of("id", 620)));
        root.getJSONArray("fpm_template_bak").add(subTemplate);
        // Report 5019 is copied as sub report 5040, with its template and parent template pointing
        // at 620 and 600.
        JSONObject subReport = (JSONObject) root.getJSONArray("fpm_report").stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == 5019L).findFirst().get().clone();
        subReport.putAll(Map.of("id", 5040, "templatebak", Map.of("id", 5041), "template", Map.of("id", 620), "parenttemplate", Map.of("id", 600)));
        JSONArray rows = new JSONArray();
        JSONArray details = new JSONArray();
        // Row i=0 gets id 5841 and 25 − 0 = 25, and row i=1 gets id 5842 and 25 − 20 = 5, both
        // marked as not the main table.
        for (int i = 0; i < 2; i++) {
            JSONObject row = (JSONObject) subReport.getJSONArray("maindimentry").getJSONObject(i).clone();
            row.putAll(Map.of("id", 5841 + i, "planamt", 25 - 20 * i, "orgplanamt", 25 - 20 * i, "maintable", "0"));
            rows.add(row);
            // Detail ids 5941 and 5942 point back at the new rows through maindimdataid.
            details.add(new JSONObject(Map.of("id", 5941 + i, "maindimdataid", 5841 + i, "remark", "")));
        }
        // The sub report is limited to period 1101.
        subReport.putAll(Map.of("maindimentry", rows, "detailentry", details, "periodmember", List.of(Map.of("fbasedataid", Map.of("id", 1101)))));
        root.getJSONArray("fpm_report").add(subReport);
        return root;
    }

    /**
     * Runs a query on the fpm route and returns the first column of each row as text;
     * try-with-resources closes the data set.
     */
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
