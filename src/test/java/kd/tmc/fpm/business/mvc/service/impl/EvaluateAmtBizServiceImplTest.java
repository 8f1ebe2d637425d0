/*
 * Jobs 74-77: amount approval of summary record 5033 (summary org 1000, summary report 5029 with rows
 * 5101 = subject S1 160 and 5102 = S2 50) over the plan reports 5019 (org 1001: 8001 = S1 100) and
 * 5020 (org 1002: 8011 = S1 60) that wait for approval.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Each test runs on the data of evaluate.json. The saving tests write amounts to database tables
 * as well as to the store, so the setup clears both before loading.
 */
class EvaluateAmtBizServiceImplTest {

    /**
     * The class name handed to Launcher.run, together with the method name and the arguments as
     * text such as JSON.
     */
    private static final String SERVICE = EvaluateAmtBizServiceImpl.class.getName();

    private final EvaluateAmtBizServiceImpl service = new EvaluateAmtBizServiceImpl();

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        for (String table : new String[]{"t_fpm_report", "t_fpm_reportdatamain", "t_fpm_reportplansum"}) {
            // Removes the rows with ids 5000 to 5999 from these three tables, so rows a previous
            // test saved there do not remain when the fixture loads again.
            DB.execute(DBRoute.of("fpm"), "delete from " + table + " where fid between 5000 and 5999");
        }
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/evaluate.json"), StandardCharsets.UTF_8));
    }

    /**
     * Parameters for loading summary record 5033 of summary org 1000 in system 7 and report type
     * 300, over the chosen summary data ids. An empty list makes load return null, as
     * loadScreenData checks.
     */
    private static EvalLoadParamDTO loadParam(List<String> reportDataIds) {
        EvalLoadParamDTO param = new EvalLoadParamDTO();
        param.setSumRecordId(5033L);
        param.setSumOrgId(1000L);
        param.setSystemId(7L);
        param.setReportTypeId(300L);
        param.setReportDataIdList(reportDataIds);
        return param;
    }

    /**
     * Plan data waiting under summary cell 5101 (subject S1) from lower orgs 1001 and 1002 in
     * currency 1201; with the fixture this is 8001 at 100 and 8011 at 60.
     */
    private List<WaitApprovedAmountAmtInfoResultDTO> waitingForS1() {
        return service.loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO.builder().sumRecordId(5033L)
                .allSubOrgId(Set.of(1001L, 1002L)).reportDataIdStr("5101").currencyId(1201L).currencyIds(List.of(1201L)).build());
    }

    /** The approval row of summary data 5101 with one detail per waiting plan data, approving 8001 at the given amount. */
    private ApprovedAmountRecord approving(String amount8001) {
        ApprovedAmountRecord record = service.load(loadParam(List.of("5101"))).getRecord();
        record.setSumPlanRecordId(5033L);
        ApprovedAmountAmtInfo row = new ApprovedAmountAmtInfo();
        row.setReportDataId(5101L);
        row.setReportDataIdStr("5101");
        row.setAmtDetailInfoList(new ArrayList<>());
        // One approved detail per waiting plan data. The database amount is the waiting amount,
        // and so is the approved amount, except that 8001 takes amount8001. So approving("90")
        // approves 8001 at 90 and 8011 at 60.
        for (WaitApprovedAmountAmtInfoResultDTO waiting : waitingForS1()) {
            ApprovedAmountAmtDetailInfo detail = new ApprovedAmountAmtDetailInfo();
            detail.setReportId(waiting.getReport().getId());
            detail.setReportDataId(waiting.getReportData().getId());
            detail.setDataBaseApproveAmt(waiting.getEvaluateAmt());
            detail.setApprovedAmt(waiting.getReportData().getId() == 8001L ? new BigDecimal(amount8001) : waiting.getEvaluateAmt());
            detail.setAmountUnit(AmountUnit.ONE);
            detail.setApproved(Boolean.TRUE);
            row.getAmtDetailInfoList().add(detail);
        }
        record.getAmountAmtInfoList().add(row);
        return record;
    }

    /**
     * Drops the scale so that amounts read back with different scales compare as text; for
     * example, 160.0000 and 160 both give "160".
     */
    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    /**
     * Stored approval details of summary cell 5101 in record 5033, keyed by plan data id.
     * Collectors.toMap throws on a repeated plan data id, so a duplicate detail would fail the
     * test.
     */
    private Map<Long, String> approvedDetails() {
        return service.load(5033L, 5101L, false).stream()
                .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, d -> plain(d.getApprovedAmt())));
    }

    /**
     * Reads the org plan amount of one plan data entry straight from the database, and gives null
     * when no entry has that id.
     */
    private static String storedOrgPlanAmt(long entryId) {
        return DB.query(DBRoute.of("fpm"), "select forgplanamt from t_fpm_reportdatamain where fentryid = ?", new Object[]{entryId},
                rs -> rs.next() ? plain(rs.getBigDecimal(1)) : null);
    }

    /** Job 74: the screen data of a first approval takes its header from the summary record, lists the lower orgs and
        gives the chosen summary rows with their available amounts; nothing chosen and nothing stored gives none. */
    @Test
    void loadScreenData() throws Exception {
        ApprovedAmountRecordMore more = (ApprovedAmountRecordMore) Launcher.run(SERVICE, "load", null,
                "{\"sumRecordId\": 5033, \"sumOrgId\": 1000, \"systemId\": 7, \"reportTypeId\": 300, \"reportDataIdList\": [\"5101\", \"5102\"]}");
        // Compared as a list, so the lower orgs must come in this order.
        assertEquals(List.of(1001L, 1002L), more.getAllSubOrgIds());
        assertEquals(1000L, more.getRecord().getMember());
        assertEquals(AmountUnit.ONE, more.getRecord().getAmountUnit());
        assertEquals(7L, more.getFundPlanSystem().getId());
        assertEquals(5029L, more.getSumPlanReport().getId());
        // Sorted before comparing, so the order of the summary rows does not matter; 160 and 50
        // are the amounts of 5101 and 5102 in the fixture.
        assertEquals(List.of("5101=160", "5102=50"), more.getReportDataList().stream()
                .map(d -> d.getId() + "=" + plain(d.getAvailableAmt())).sorted().collect(Collectors.toList()));
        assertNull(service.load(loadParam(List.of())));
    }

    /**
     * Job 75: the plan data of the lower orgs under a summary cell wait with their original plan amounts; the lower
     * level's approvals come from the summary record of the nearest lower summary org (none: no approvals).
     */
    @Test
    void waitingAmounts() {
        // Each waiting entry is shown as report/data=amount and fill way, sorted so the service's
        // order does not matter.
        List<String> waiting = waitingForS1().stream()
                .map(w -> w.getReport().getId() + "/" + w.getReportData().getId() + "=" + plain(w.getEvaluateAmt()) + " " + w.getFillWay())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("5019/8001=100 manual", "5020/8011=60 manual"), waiting);
        // Before any lower summary record exists, the lower level has no approvals for 8001 or
        // 8011.
        assertEquals(List.of(), service.queryDirectionDownLevel(5033L, List.of(8001L, 8011L)));

        // Sets sum_issumaudit on the second tree entry of summary config 90. It then adds summary
        // record 5034 of org 1001 over report 5019, with an approval of 8001 at 95. After that,
        // only 8001 comes back, and 8011 of org 1002 gets none.
        Store.get("fpm_summaryconfig", 90L).getDynamicObjectCollection("treeentryentity").get(1).set("sum_issumaudit", true);
        Launcher.load("{\"fpm_reportplansum\": [{\"id\": 5034, \"bodysys\": {\"id\": 7}, \"reportorg\": {\"id\": 1001}, \"reporttype\": {\"id\": 300},"
                + " \"reportperiod\": {\"id\": 1101}, \"originalreportids\": \"5019\", \"amountunit\": \"one\"}],"
                + " \"fpm_approvedamount\": [{\"id\": 5040, \"sumplanrecord\": 5034, \"bodysys\": {\"id\": 7}, \"member\": {\"id\": 1001},"
                + " \"entryentity\": [{\"id\": 5041, \"sumreportdataid\": 5201, \"reportid\": 5019, \"reportdataid\": 8001, \"approvedamt\": 95,"
                + " \"amountunit\": \"one\", \"approved\": true}]}]}");
        assertEquals(List.of("8001=95"), service.queryDirectionDownLevel(5033L, List.of(8001L, 8011L)).stream()
                .map(d -> d.getReportDataId() + "=" + plain(d.getApprovedAmt())).collect(Collectors.toList()));
    }

    /** Job 76: saving pushes the approved amount into the plan data and keeps the approval per summary cell. */
    @Test
    void saveApprovedAmounts() {
        FpmOperateResult<?> result = service.save(approving("90"));
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        // Read from the database: 8001 has moved from 100 to 90, and 8011 stays at 60.
        assertEquals("90", storedOrgPlanAmt(8001L));
        assertEquals("60", storedOrgPlanAmt(8011L));
        assertEquals(Map.of(8001L, "90", 8011L, "60"), approvedDetails());

        Report plan = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(5019L);
        // Groups plan report 5019 against the details loaded for record 5033 with an empty id
        // list, giving one group.
        assertEquals(1, service.groupMainSubReport(List.of(plan), service.load(5033L, List.of(), false)).size());
    }

    /** Job 77: an unfinished approval row gets the waiting plan data as details and their total, and the plan data stays as it was. */
    @Test
    void updateUnfinishedRecord() {
        // Unlike approving, the row here starts with no details; the update fills them from the
        // waiting plan data.
        ApprovedAmountRecord record = service.load(loadParam(List.of("5101"))).getRecord();
        record.setSumPlanRecordId(5033L);
        ApprovedAmountAmtInfo row = new ApprovedAmountAmtInfo();
        row.setReportDataId(5101L);
        row.setReportDataIdStr("5101");
        row.setAmtDetailInfoList(new ArrayList<>());
        record.getAmountAmtInfoList().add(row);
        // The stored summary report with its stored data ids, as the summary audit puts it on the record.
        SumPlanRecord sumPlanRecord = new SumPlanRepository().loadSumPlanRecord(5033L);
        new SumPlanBizServiceImpl().getSumPlanReports(null, sumPlanRecord, null);

        // Updates cell 5101 only. The row's approved amount becomes the total 100 + 60 = 160, and
        // the details keep the waiting amounts. Unlike save, the plan amount of 8001 stays at 100.
        assertTrue(service.updateUnCompleteApprovedRecord(record, sumPlanRecord,
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L), List.of(5101L)).isSuccess());
        assertEquals("160", plain(row.getApprovedAmt()));
        assertEquals(Map.of(8001L, "100", 8011L, "60"), approvedDetails());
        assertEquals("100", storedOrgPlanAmt(8001L));
    }
}
