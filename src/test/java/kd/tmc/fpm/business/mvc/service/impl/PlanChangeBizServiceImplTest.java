/*
 * Tests the plan change service on the reports loaded from planchange.json, where plan data 8001
 * (in report 800) starts at 100, 8002 at 50 and 8011 (in report 801) at 70. Creating a record
 * marks its reports as changing, and saving stores adjustments to 8001. Loading lays those
 * adjustments over the original rows. Auditing adds them to the plan amounts, either directly or
 * through a queued task that the sequential-task consumer runs. The batch save turns request bills
 * given by codes into adjustment bills, and the available-amount check runs over saved records.
 * The helper saveAdjustment chains create, load and save, so most tests start from a stored
 * record.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mq.LocalSequentTaskConsumer;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanChangeTaskProcessServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class PlanChangeBizServiceImplTest {

    private static final String SERVICE = PlanChangeBizServiceImpl.class.getName();

    private PlanChangeBizServiceImpl service;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/planchange.json"), StandardCharsets.UTF_8));
        // Made after the fixture is loaded, so each test gets a new instance.
        service = new PlanChangeBizServiceImpl();
    }

    /** A record on the given reports with the adjustment on report data 8001, saved as the sheet saves it. */
    private Long saveAdjustment(Set<Long> reportIds, String amount) {
        // Creates the record and loads it back with its change rows. It then sets the adjustment
        // on the rows made from 8001 and saves the record with system 7 and the same reports.
        // Comparing with Long.valueOf(8001L).equals means a row with no original data id does not
        // throw.
        Long id = service.create(reportIds).getData();
        PlanChangeRecord record = service.load(id);
        record.getChangeReportList().stream().flatMap(report -> report.getReportDataList().stream())
                .map(ReportChangeData.class::cast)
                .filter(row -> Long.valueOf(8001L).equals(row.getOriginalReportDataId()))
                .forEach(row -> row.setCurrentAdjustAmt(new BigDecimal(amount)));
        service.save(record, FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(reportIds));
        return id;
    }

    /**
     * Every plan entry of every stored report, shown as id=plan amount and sorted; before any
     * audit this gives 8001=100, 8002=50, 8011=70.
     */
    private static List<String> planAmounts() {
        return Store.all("fpm_report").stream().flatMap(r -> r.getDynamicObjectCollection("maindimentry").stream())
                .map(e -> e.getPkValue() + "=" + e.getBigDecimal("planamt").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList());
    }

    /** Job 68: the record takes its header from the main report, lists all reports, and marks them changing. */
    @Test
    @SuppressWarnings("unchecked")
    void createMarksReportsChanging() throws Exception {
        FpmOperateResult<Long> result = (FpmOperateResult<Long>) Launcher.run(SERVICE, "create", null, "[800, 801]");
        assertTrue(result.isSuccess());
        DynamicObject bill = Store.get("fpm_reportplan_adjust", result.getData());
        assertEquals(7L, bill.getLong("bodysys.id"));
        assertEquals(1001L, bill.getLong("reportorg.id"));
        assertEquals(1101L, bill.getLong("reportperiod.id"));
        // Compared as sets, so the order of the ids in the comma-joined text does not matter.
        assertEquals(Set.of("800", "801"), Set.of(bill.getString("originalreportids").split(",")));
        // Both reports now carry change status B, the same status the submitted bill's report
        // shows in batchSaveAdjustBills.
        assertEquals(List.of("B", "B"), Store.all("fpm_report").stream().map(r -> r.getString("changestatus")).collect(Collectors.toList()));

        // Report 999 is not in the fixture, so no main report is found and the result fails with
        // that single message.
        FpmOperateResult<Long> none = (FpmOperateResult<Long>) Launcher.run(SERVICE, "create", null, "[999]");
        assertFalse(none.isSuccess());
        assertEquals(List.of("报表中未找到主表。"), none.getMessageList());
    }

    /** Jobs 69, 70: the saved adjustment comes back laid over the original rows; without original data only the stored row. */
    @Test
    void saveAndLoad() throws Exception {
        Long id = saveAdjustment(new HashSet<>(List.of(800L, 801L)), "30");
        PlanChangeRecord record = (PlanChangeRecord) Launcher.run(SERVICE, "load", null, String.valueOf(id));
        List<String> rows = record.getChangeReportList().stream().flatMap(report -> report.getReportDataList().stream())
                .map(ReportChangeData.class::cast)
                .map(row -> row.getOriginalReportDataId() + ":" + row.getCurrentAdjustAmt().stripTrailingZeros().toPlainString()
                        + ":" + row.getAdjustedPlanAmt().stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
        // Each row is shown as original id:adjustment:adjusted plan amount. For 8001 that is 100 +
        // 30 = 130, and rows with no adjustment show 0 and keep their plan amounts.
        assertEquals(List.of("8001:30:130", "8002:0:50", "8011:0:70"), rows);

        PlanChangeRecord stored = (PlanChangeRecord) Launcher.run(SERVICE, "loadWithoutOriginalReportData", null, String.valueOf(id));
        // Without the original report data, the record holds just one row.
        assertEquals(1, stored.getChangeReportList().stream().mapToInt(report -> report.getReportDataList().size()).sum());
    }

    /** Job 71: audit adds the adjustment to the report's plan amount; the queued form stores a task that the sequential-task
     * consumer audits once: the same task sent again changes nothing, and a task without its plan change is refused. */
    @Test
    @SuppressWarnings("unchecked")
    void auditWritesAdjustment() throws Exception {
        Long id = saveAdjustment(new HashSet<>(List.of(800L, 801L)), "30");
        FpmOperateResult<Set<Long>> result = (FpmOperateResult<Set<Long>>) Launcher.run(SERVICE, "audit", null, String.valueOf(id));
        assertTrue(result.isSuccess());
        // The audit wrote 100 + 30 = 130 into 8001; the other entries are unchanged.
        assertEquals(List.of("8001=130", "8002=50", "8011=70"), planAmounts());

        Long queued = saveAdjustment(Set.of(800L), "5");
        // asyncAudit gets the record id and 7 as its arguments. By the time it returns, the task
        // is finished and its message has been consumed, so the checks below need no waiting.
        assertTrue(((FpmOperateResult<Void>) Launcher.run(SERVICE, "asyncAudit", null, "[" + queued + ", 7]")).isSuccess());
        DynamicObject task = Store.all("fpm_taskrecord").get(0);
        assertEquals("FINISHED", task.getString("status"));
        assertTrue(task.getString("taskinfo").contains("\"planChangeId\":" + queued));
        DynamicObject message = Store.all("tmc_mq_record").get(0);
        assertEquals("local_sequent_task fin", message.getString("businesstype") + " " + message.getString("msgstatus"));
        // The queued record added 5 more to 8001: 130 + 5 = 135.
        assertEquals(List.of("8001=135", "8002=50", "8011=70"), planAmounts());

        // Replays the stored message content through the consumer. The message ends at fin again
        // and 8001 stays at 135, so the task is not applied twice.
        DynamicObject again = (DynamicObject) Launcher.run(LocalSequentTaskConsumer.class.getName(), null, null,
                new JSONObject(Map.of("type", "local_sequent_task", "content", message.getString("msginfo_tag"))).toJSONString());
        assertEquals("fin", again.getString("msgstatus"));
        assertEquals(List.of("8001=135", "8002=50", "8011=70"), planAmounts());
        // A task record with no plan change id is refused with this message.
        assertEquals("planChangeId is empty.", assertThrows(KDBizException.class,
                () -> new ReportPlanChangeTaskProcessServiceImpl().doProcess(new TaskRecord())).getMessage());
    }

    /** Job 72: one numbered adjustment bill per valid request bill, submitted or audited as asked; a bill with an unknown
     * org code is left out and named. */
    @Test
    @SuppressWarnings("unchecked")
    void batchSaveAdjustBills() throws Exception {
        // Request bill template filled with period, org code, bill status, entry period and
        // amount; the single quotes are turned into double quotes at the call to make it JSON.
        String bill = "{'reportTypeCode':'MON','reportPeriodCode':'%s','reportOrgCode':'%s','billStatus':'%s','adjustReason':'why',"
                + "'adjustType':'AMOUNT_ADDITIONAL','adjustDataList':[{'templateCode':'T1','subjectCode':'S1','currencyCode':'CNY',"
                + "'entryPeriodCode':'%s','currentAdjustAmt':%s}]}";
        // Three bills: ORG1 submitted with +30, ORG2 audited with -5, and ORGX, an org code the
        // fixture does not have, saved with 1.
        String request = "{'systemCode':'SYS','adjustBillInfoList':[" + String.format(bill, "2026-01", "ORG1", "SUBMIT", "2026-01", "30") + ","
                + String.format(bill, "2026-02", "ORG2", "AUDIT", "2026-02", "-5") + ","
                + String.format(bill, "2026-02", "ORGX", "SAVE", "2026-02", "1") + "]}";
        FpmResponse<ReportAdjustBillBatchSaveResDTO> response = (FpmResponse<ReportAdjustBillBatchSaveResDTO>)
                Launcher.run(SERVICE, "batchSaveAdjustReport", null, request.replace('\'', '"'));
        // Two bills succeed, and the one for ORGX fails and is named in the message.
        assertEquals(2, response.getData().getSuccessSize());
        assertEquals(1, response.getData().getFailSize());
        assertTrue(response.getMessage().contains("ORGX"), response.getMessage());
        List<String> adjustments = Store.all("fpm_reportplan_adjust").stream()
                .map(b -> b.getString("originalreportids") + ":" + b.getString("billstatus") + ":" + b.getDynamicObjectCollection("main_entryentity").stream()
                        .map(e -> e.getLong("main_originalreportdataid") + "=" + e.getBigDecimal("main_currentadjustamt").stripTrailingZeros().toPlainString())
                        .collect(Collectors.joining(",")))
                .sorted().collect(Collectors.toList());
        // Each bill is shown as report ids:status:entries. The submitted bill is B on report 800
        // with 8001=30, the audited one is C on report 801 with 8011=-5, and no bill exists for
        // ORGX.
        assertEquals(List.of("800:B:8001=30", "801:C:8011=-5"), adjustments);
        // the audited bill's adjustment is in its report, which is changed; the submitted one's report is still changing
        assertEquals(List.of("8001=100", "8002=50", "8011=65"), planAmounts());
        assertEquals(List.of("B", "C"), Store.all("fpm_report").stream().map(r -> r.getString("changestatus")).collect(Collectors.toList()));
        // The returned bill numbers are those of the stored bills, compared after sorting, and
        // each starts with the entity name and a dash.
        assertEquals(Store.all("fpm_reportplan_adjust").stream().map(b -> b.getString("billno")).sorted().collect(Collectors.toList()),
                response.getData().getAdjustBillNoList().stream().sorted().collect(Collectors.toList()));
        assertTrue(response.getData().getAdjustBillNoList().stream().allMatch(no -> no.startsWith("fpm_reportplan_adjust-")));
    }

    /** Job 73: a record whose adjustment leaves the available amount below zero fails with its combination named. */
    @Test
    @SuppressWarnings("unchecked")
    void checkAdjustedAvailableAmount() throws Exception {
        // Two saved records on report 800: one adding 30 and one adding -100, which the check is
        // expected to reject.
        Long ok = saveAdjustment(Set.of(800L), "30");
        Long over = saveAdjustment(Set.of(800L), "-100");
        FpmOperateResult<List<Long>> result = (FpmOperateResult<List<Long>>)
                Launcher.run(SERVICE, "checkAdjustedAvailableAmt", null, "[" + ok + ", " + over + "]");
        assertFalse(result.isSuccess());
        // The data holds only the record that passed, and the single message names the failing
        // combination.
        assertEquals(List.of(ok), result.getData());
        assertEquals(1, result.getMessageList().size());
        assertTrue(result.getMessageList().get(0).contains("Org one/CNY/Jan/Sales"), result.getMessageList().get(0));
    }
}
