/*
 * Job 81, the roll-ups of SumPlanService that nothing in SumPlanBizServiceImplTest reaches: the SDK sum and the
 * plan-change roll-up, on the summary org 1000 over orgs 1001 and 1002 of sumplan.json.
 */
package kd.tmc.fpm.business.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Exercises the SDK sum of ISumPlanService and the plan change audit against summary report 5029,
 * which every test starts from in its summed state.
 */
class SumPlanServiceTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
        // Summing record 5033 before each test fills summary report 5029, so org 1000 starts at
        // 160 for subject 1301 and at 50 for subject 1302.
        assertTrue(new SumPlanBizServiceImpl().sumReportSumAllData(5033L).isSuccess());
    }

    private static FundPlanSystem system() {
        return FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
    }

    /**
     * Reads summary report 5029 as it is stored, with each entry rendered as "subject=integer plan
     * amount".
     */
    private static List<String> sumRows() {
        return Store.get("fpm_report", 5029L).getDynamicObjectCollection("maindimentry").stream()
                .map(e -> e.get("subjectmem") + "=" + e.getBigDecimal("planamt").intValue()).collect(Collectors.toList());
    }

    /** SDK sum: a dirty row already summed adds its difference to its linked summary row; a dirty row never summed gets a new
     * summary-org row linked to it; clean rows are left out; no plan reports is refused. */
    @Test
    void sdkSumLinksDirtyRowsBySourceId() {
        IReportRepository repository = FpmServiceFactory.getBizService(IReportRepository.class);
        Report plan = repository.loadReport(5019L);
        SumPlanReport sum = (SumPlanReport) repository.loadReport(5029L);
        List<ReportData> rows = new ArrayList<>();
        long[] ids = {5801L, 5899L, 5898L};
        for (int i = 0; i < ids.length; i++) {
            // i % 2 gives 0, 1, 0, so rows 5801 and 5898 copy the dimensions of the plan's first
            // row (subject 1301), and 5899 copies those of its second row (subject 1302).
            ReportData loaded = plan.getReportDataList().get(i % 2);
            BatchSaveSDKReportData row = new BatchSaveSDKReportData();
            row.setId(ids[i]);
            // Only the first two rows, 5801 and 5899, are dirty; 5898 stays clean and has to be
            // left out of the sum.
            row.setDirty(i < 2);
            // Each row carries a plan amount difference of 30, and this difference is what the sum
            // adds.
            row.setDiffAmtMap(Map.of(TemplateMetricType.PLANAMT, new BigDecimal("30")));
            row.setDimList(loaded.getDimList());
            // The dimension values are copied into a new list, so the SDK rows do not share the
            // loaded rows' list.
            row.setDimValList(new ArrayList<>(loaded.getDimValList()));
            rows.add(row);
        }
        // The plan report's rows are replaced by the three SDK rows, so only these are offered to
        // the sum.
        plan.setReportDataList(rows);
        ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);
        // The metrics passed in are those of the summary report's template.
        List<MetricMember> metrics = sum.getTemplate().getMetrics().stream().map(TemplateMetric::getMetricMember).collect(Collectors.toList());
        FpmOperateResult<SumPlanUpdateInfo> result = service.sdkReportPlanReportUpperSum(List.of(plan), sum, system(), metrics);
        assertTrue(result.isSuccess());
        SumPlanUpdateInfo info = result.getData();
        // Row 5801 is already linked to a summary row, so only its difference is added: 160 + 30 =
        // 190.
        assertEquals(List.of("1000/1301=190"), info.getUpdateReportDataList().stream()
                .map(d -> d.getDimValList().get(0) + "/" + d.getDimValList().get(3) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList()));
        // Row 5899 has no summary row yet, so a new org 1000 row for subject 1302 is marked for
        // saving, with 5899 as its source id.
        assertEquals(List.of("1000/1302"), info.getSaveReportDataList().stream()
                .map(d -> d.getDimValList().get(0) + "/" + d.getDimValList().get(3)).collect(Collectors.toList()));
        assertEquals(List.of(5899L), info.getSaveReportDataList().get(0).getSourceIdList());
        // An empty list of plan reports is refused with a parameter error message instead of being
        // summed.
        assertEquals(List.of("参数异常，编制表数据或汇总表数据不能为空。"),
                service.sdkReportPlanReportUpperSum(List.of(), sum, system(), metrics).getMessageList());
    }

    /** Plan change: auditing an adjustment of an effective lower report adds the difference into the audited
     * summary report; a summary report not audited stops the audit. */
    @Test
    void planChangeAuditRollsDifferenceIntoSummary() {
        // The summary record is audited first, because the roll-up only goes into an audited
        // summary report.
        assertTrue(new SumPlanBizServiceImpl().audit(5033L, system()).isSuccess());
        assertTrue(adjust(5801L, "30").isSuccess());
        // The adjustment of 30 on row 5801 moves subject 1301 from 160 to 190, and subject 1302 is
        // untouched.
        assertEquals(List.of("1301=190", "1302=50"), sumRows());

        // Billstatus "A" takes the summary report out of the audited state, so the next audit is
        // expected to fail.
        Store.get("fpm_report", 5029L).set("billstatus", "A");
        FpmOperateResult<Set<Long>> refused = adjust(5802L, "5");
        assertFalse(refused.isSuccess());
        // The message list is passed as the failure text, so a different message shows up in the
        // test report.
        assertTrue(refused.getMessageList().get(0).startsWith("调整审核上汇失败"), String.valueOf(refused.getMessageList()));
        // The refused audit leaves the stored summary exactly as it was.
        assertEquals(List.of("1301=190", "1302=50"), sumRows());
    }

    /** Creates, saves and audits a plan change of report 5019 that adjusts one of its rows. */
    private static FpmOperateResult<Set<Long>> adjust(Long reportDataId, String amount) {
        PlanChangeBizServiceImpl service = new PlanChangeBizServiceImpl();
        Set<Long> reportIds = Set.of(5019L);
        // create returns the id of the new change record, which is then loaded so its rows can be
        // edited.
        Long id = service.create(reportIds).getData();
        PlanChangeRecord record = service.load(id);
        // Only change rows whose original report data id matches receive the adjustment; every
        // other row keeps its created value.
        record.getChangeReportList().stream().flatMap(report -> report.getReportDataList().stream())
                .map(ReportChangeData.class::cast)
                .filter(row -> reportDataId.equals(row.getOriginalReportDataId()))
                .forEach(row -> row.setCurrentAdjustAmt(new BigDecimal(amount)));
        // Saving needs the system and the loaded reports of the change, as well as the record
        // itself.
        service.save(record, system(), FpmServiceFactory.getBizService(IReportRepository.class).loadReport(reportIds));
        // The audit is the step that rolls the change up, and its result carries the outcome and
        // any messages.
        return service.audit(id);
    }
}
