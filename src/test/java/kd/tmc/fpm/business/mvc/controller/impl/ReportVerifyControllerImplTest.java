/*
 * Tests the report verify controller against an in-memory store that holds a fixture plus
 * generated check rules. The tests cover loading rules for submitted reports or for a single
 * check, and running a check on stored report data, on a saved plan change, and on an adjustment
 * typed on the change sheet but not saved. Each test first calls load, which clears the store so
 * rules from an earlier test cannot leak in. It then calls loadRule before ruleCheck and reads the
 * outcome from the recording view's messages and dialogs and from the cancel flag of the operation
 * event.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.spread.widget.core.Cell;
import launcher.Launcher;

class ReportVerifyControllerImplTest {

    /** An enabled within-table rule of report type 300 comparing the plan of subject S1 (left) with S2 (right). */
    private static String rule(int id, String relation, String orgMembers) {
        // One side of a rule as escaped JSON on subject dimension 104, with its single member id
        // filled in through %d. The backslashed quotes keep it a string value inside the outer
        // rule JSON. For example, String.format(side, 1301) gives the left side on subject 1301.
        String side = "[{\\\"dimensionId\\\":104,\\\"dimsionEnums\\\":\\\"SUBJECTS\\\",\\\"memberParams\\\":[{\\\"dimensionId\\\":104,\\\"dimensionMemberId\\\":%d}]}]";
        // orgMembers becomes the mulmembers list of org dimension 101. An empty string gives an
        // empty list, and the first test shows that such a rule applies to reports of any org.
        return "{\"id\": " + id + ", \"bodysysmanage\": {\"id\": 7}, \"enable\": \"1\", \"checktype\": \"inner_table\", \"checkeffect\": \"forbid\","
                + " \"dataverifyrel\": \"" + relation + "\", \"tolerance\": 0, \"reporttype\": [{\"fbasedataid\": {\"id\": 300}}],"
                + " \"entryentity\": [{\"dimension\": {\"id\": 101, \"number\": \"Org\", \"name\": \"Org\"}, \"mulmembers\": [" + orgMembers + "]}],"
                + " \"checkdimensionvalue_tag\": \"" + String.format(side, 1301) + "\", \"checkeddimensionvalue_tag\": \"" + String.format(side, 1302) + "\","
                + " \"valueformula\": \"PLAN_QUOTA\", \"valuedformula\": \"PLAN_QUOTA\"}";
    }

    private static void load(String... rules) throws Exception {
        Store.clear();
        String data = IOUtils.toString(ReportVerifyControllerImplTest.class.getResourceAsStream("/kd/tmc/fpm/business/mvc/planchange.json"), StandardCharsets.UTF_8);
        // The fixture is cut at its last closing brace, the rule array is added as one more
        // top-level key, and the brace is closed again. This relies on the fixture ending with its
        // root object's brace. With no rules the key holds an empty array.
        Launcher.load(data.substring(0, data.lastIndexOf('}')) + ", \"fpm_reportcheckrule\": [" + String.join(",", rules) + "]}");
    }

    /** The reports as the submitting form hands them over. */
    private static ReportRuleCheckParamDTO submitted(Long... reportIds) {
        List<VerifyReport> verifyReports = new ArrayList<>();
        // The LinkedHashSet keeps the ids in the order they were given, so the checks follow that
        // order; a duplicate id collapses into one.
        for (Report report : FpmServiceFactory.getBizService(IReportRepository.class).loadReport(new LinkedHashSet<>(List.of(reportIds)))) {
            VerifyReport verifyReport = new VerifyReport();
            verifyReport.setId(report.getId());
            verifyReport.setSystemId(report.getSystemId());
            // Only the first company and period member are taken, so a report whose member lists
            // are empty would fail here with an index error.
            verifyReport.setOrgMember(report.getCompanyMemberList().get(0));
            verifyReport.setPeriodMember(report.getPeriodMemberList().get(0));
            verifyReport.setTemplate(report.getTemplate());
            verifyReports.add(verifyReport);
        }
        ReportRuleCheckParamDTO param = new ReportRuleCheckParamDTO();
        param.setVerifyReports(verifyReports);
        param.setDataSourceType(ReportDataSourceType.REPORT);
        return param;
    }

    /**
     * Ids are returned in the order of the check's rule list, so every assertion on them checks
     * order too.
     */
    private static List<Long> ruleIds(ReportRuleCheckDTO check) {
        return check.getVerifyRules().stream().map(ReportVerifyRule::getId).collect(Collectors.toList());
    }

    /** Jobs 43, 82: one check per submitted report, holding only the rules whose org scope takes the report's org. */
    @Test
    void loadRulesForSubmittedReports() throws Exception {
        // Rule 51 has no org scope and rule 52 is scoped to org 1002. The assertions below show
        // that report 801 falls under that org and report 800 does not.
        load(rule(51, ">=", ""), rule(52, ">=", "{\"fbasedataid\": {\"id\": 1002}}"));
        RecordingView view = new RecordingView("verify");
        List<ReportRuleCheckDTO> checks = new ReportVerifyControllerImpl(view).loadRule(submitted(800L, 801L));
        assertEquals(List.of(800L, 801L), checks.stream().map(ReportRuleCheckDTO::getReportId).collect(Collectors.toList()));
        assertEquals(List.of(51L), ruleIds(checks.get(0)));
        assertEquals(List.of(51L, 52L), ruleIds(checks.get(1)));
        // The count covers every submitted report, so it is 2 even on the check of report 800
        // alone.
        assertEquals(2, checks.get(0).getAllCommitReport());
        // No warning is raised because each report keeps at least one rule.
        assertEquals(List.of(), view.messages);
    }

    /** Job 43 (one report): rules of the report's type are loaded and filtered; a report type without rules warns. */
    @Test
    void loadRulesForOneReport() throws Exception {
        // Both rules are scoped by org. The check names org 1001, so only rule 51 survives the
        // filter.
        load(rule(51, ">=", "{\"fbasedataid\": {\"id\": 1001}}"), rule(52, ">=", "{\"fbasedataid\": {\"id\": 1002}}"));
        RecordingView view = new RecordingView("verify");
        ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(view);
        ReportRuleCheckDTO check = new ReportRuleCheckDTO();
        check.setReportId(800L);
        check.setOrgId(1001L);
        check.setOrgName("Org one");
        check.setReportTypeId(300L);
        check.setDataSourceType(ReportDataSourceType.REPORT);
        // A true result means rules remain after filtering, and they have been stored on the check
        // itself.
        assertTrue(controller.loadRule(check, new BeforeDoOperationEventArgs()));
        assertEquals(List.of(51L), ruleIds(check));

        // The same check is reused with report type 301. No rule carries that type, so loadRule
        // returns false and warns once, quoting the org name.
        check.setReportTypeId(301L);
        assertFalse(controller.loadRule(check, new BeforeDoOperationEventArgs()));
        assertEquals(List.of("warn: “Org one”当前无可用编报校验规则，请先进行维护。"), view.messages);
    }

    /** Jobs 44, 83: passing rules show success; a failing rule opens the result dialog and cancels the operation. */
    @Test
    void ruleCheckCancelsOnFailure() throws Exception {
        // The replace matches only the key "valueformula", because "valuedformula" does not
        // contain that quoted key. Only rule 52's left side therefore becomes plan plus executed,
        // while its right side stays plan. Rule 52 is scoped to org 1001 and now requires left <
        // right.
        load(rule(51, ">=", ""), rule(52, "<", "{\"fbasedataid\": {\"id\": 1001}}")
                .replace("\"valueformula\": \"PLAN_QUOTA\"", "\"valueformula\": \"PLAN_QUOTA+EXECUTED_QUOTA\""));
        RecordingView view = new RecordingView("verify");
        ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(view);
        List<ReportRuleCheckDTO> checks = controller.loadRule(submitted(800L, 801L));

        BeforeDoOperationEventArgs passing = new BeforeDoOperationEventArgs();
        // Check 1 is report 801, whose org lies outside rule 52's scope, so only rule 51 runs. It
        // passes, which gives one success message and no dialog.
        controller.ruleCheck(checks.get(1), passing);
        assertFalse(passing.isCancel());
        assertEquals(List.of("success: 编报数据校验检查全部通过。"), view.messages);

        BeforeDoOperationEventArgs failing = new BeforeDoOperationEventArgs();
        // Report 800 runs both rules. Rule 52 fails because 120 < 50 is false, so the operation is
        // cancelled and one dialog opens carrying the result JSON under "dataVerifyResult". Rule
        // 51 passes and is left out of that JSON.
        controller.ruleCheck(checks.get(0), failing);
        assertTrue(failing.isCancel());
        assertEquals(1, view.dialogs.size());
        String result = view.dialogs.get(0).get("dataVerifyResult");
        assertTrue(result.contains("\"ruleId\":52") && result.contains("\"reportNumber\":\"R1\"") && !result.contains("\"ruleId\":51"), result);
        // The report is split by its two metrics; each stored plan and actual amount counts once.
        assertTrue(result.contains("\"leftExpressResult\":120.0") && result.contains("\"rightExpressResult\":50.0"), result);
    }

    /** Job 44 on a plan change: the rule reads the adjusted plan amounts of the stored change record. */
    @Test
    void ruleCheckOnPlanChange() throws Exception {
        load(rule(52, ">=", ""));
        PlanChangeBizServiceImpl bizService = new PlanChangeBizServiceImpl();
        // Creating the record copies report 800 into a change record; getData yields its id, which
        // is then reloaded for editing.
        Long recordId = bizService.create(Set.of(800L)).getData();
        PlanChangeRecord record = bizService.load(recordId);
        // The cast is needed because the change report exposes its rows as ReportData. Only the
        // change row taken from original data 8001 gets the -80 adjustment.
        record.getChangeReportList().get(0).getReportDataList().stream().map(ReportChangeData.class::cast)
                .filter(row -> Long.valueOf(8001L).equals(row.getOriginalReportDataId()))
                .forEach(row -> row.setCurrentAdjustAmt(new BigDecimal("-80")));
        // Saving stores the adjusted record using system 7 and the loaded report 800, so the check
        // below reads it from the store.
        bizService.save(record, FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(Set.of(800L)));

        RecordingView view = new RecordingView("change");
        ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(view);
        ReportRuleCheckDTO check = new ReportRuleCheckDTO();
        check.setReportId(800L);
        check.setRecordId(recordId);
        check.setOrgId(1001L);
        check.setOrgName("Org one");
        check.setReportTypeId(300L);
        check.setReportPeriodId(1101L);
        // REPORT_PLAN_CHANGE makes the check read the change record named by recordId for period
        // 1101. The -80 adjustment brings the left side to 20, below the right side's 50, so ">="
        // fails and cancels.
        check.setDataSourceType(ReportDataSourceType.REPORT_PLAN_CHANGE);
        assertTrue(controller.loadRule(check, new BeforeDoOperationEventArgs()));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        controller.ruleCheck(check, args);
        assertTrue(args.isCancel());
        String result = view.dialogs.get(0).get("dataVerifyResult");
        assertTrue(result.contains("\"leftExpressResult\":20.0") && result.contains("\"rightExpressResult\":50.0"), result);
    }

    /** Job 44 on the plan change sheet: the rule reads the adjustment typed on the sheet, not yet saved, into the change
     * row of the adjusted data. */
    @Test
    void ruleCheckOnPlanChangeSheet() throws Exception {
        load(rule(52, ">=", ""));
        // Unlike the previous test, the record is created but never saved with an adjustment.
        Long recordId = new PlanChangeBizServiceImpl().create(Set.of(800L)).getData();
        RecordingView view = new RecordingView("sheet");
        // The same view serves both view roles, so the sheet's cache writes go into the cache this
        // test later reads.
        PlanChangeManageController sheet = new PlanChangeManageController(view, view);
        // Loading the sheet for record and report 800 fills the page cache that the check reads
        // below.
        sheet.load(recordId, 800L, "sheet");
        Cell adjustment = new Cell();
        adjustment.setRow(1);
        adjustment.setCol(2);
        adjustment.setNewValue("-80");
        // The typed cell at row 1, column 2 reaches the sheet's data through update only, without
        // a save.
        sheet.update(List.of(adjustment));

        // This is built on the same view, so it shares the page cache the sheet wrote into.
        ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(view, 800L);
        ReportRuleCheckDTO check = new ReportRuleCheckDTO();
        check.setReportId(800L);
        check.setRecordId(recordId);
        check.setOrgId(1001L);
        check.setOrgName("Org one");
        check.setReportTypeId(300L);
        check.setReportPeriodId(1101L);
        check.setDataSourceType(ReportDataSourceType.REPORT_PLAN_CHANGE);
        // The sheet's cached report data, holding the unsaved -80, goes into the check. The stored
        // record still has no adjustment, so this is the only way it reaches the rule.
        check.setReportManagerJson(view.getCache().get("adjustbill_reportdata_manager_cache"));
        assertTrue(controller.loadRule(check, new BeforeDoOperationEventArgs()));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        controller.ruleCheck(check, args);
        assertTrue(args.isCancel());
        String result = view.dialogs.get(0).get("dataVerifyResult");
        assertTrue(result.contains("\"leftExpressResult\":20.0") && result.contains("\"rightExpressResult\":50.0"), result);
    }
}
