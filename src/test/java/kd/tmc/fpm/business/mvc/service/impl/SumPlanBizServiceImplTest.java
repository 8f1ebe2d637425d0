/*
 * Jobs 55-56, 59-67, 80-81: a summary org (1000) over two planning orgs (1001, 1002); their audited
 * plan reports (5019, 5020) are summed into the summary report 5029 of summary record 5033.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.FpmContext;
import launcher.Launcher;

class SumPlanBizServiceImplTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("sumplan.json"), StandardCharsets.UTF_8));
    }

    private static FundPlanSystem system() {
        return FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
    }

    /** Audits a planning report as the audit operation does: the members, system and period in the context. */
    private static FpmOperateResult<Void> auditToSumOrg(Long reportId) {
        FundPlanSystem system = system();
        FpmContext context = FpmContext.get();
        context.put("dimMemberMap", system.getDimList().stream().flatMap(d -> d.getAllDimMemberList().stream())
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));
        context.put("fundSystem", system);
        context.put("periodId", 1101L);
        try {
            return FpmServiceFactory.getBizService(IReportBizService.class).auditReport(reportId, List.of(), 1000L, true);
        } finally {
            context.clear();
        }
    }

    /** The plan amounts of the summary record's report, as its view shows them (subject=amount). */
    @SuppressWarnings("unchecked")
    private static List<String> summaryView() throws Exception {
        FpmOperateResult<SumPlanRecord> loaded = (FpmOperateResult<SumPlanRecord>) Launcher.run(SumPlanBizServiceImpl.class.getName(),
                "loadWithReport", null, "5033");
        assertTrue(loaded.isSuccess(), String.valueOf(loaded.getMessageList()));
        Report report = loaded.getData().getSumPlanReportList().get(0);
        return report.getReportDataList().stream().map(d -> d.getDimValList().get(3) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList());
    }

    /** Jobs 55 and 81: auditing each lower report adds its plan amounts into the summary org's report, which stays reporting; job 59 shows them.
     * Job 77: an approval of the summary record begun before the second report came is brought up to date by the queued task. */
    @Test
    void auditReportSumsIntoSummaryReport() throws Exception {
        assertEquals(List.of("1301=0", "1302=0"), summaryView());
        assertTrue(auditToSumOrg(5019L).isSuccess());
        assertEquals(List.of("1301=100", "1302=40"), summaryView());
        Object sumDataId = sql("select fentryid from t_fpm_reportdatamain where fid = 5029 and fplanamt = 100").get(0);
        Launcher.load("{\"fpm_approvedamount\": [{\"id\": 5045, \"sumplanrecord\": 5033, \"bodysys\": {\"id\": 7}, \"member\": {\"id\": 1000},"
                + " \"amountunit\": \"one\", \"entryentity\": [{\"id\": 5046, \"sumreportdataid\": " + sumDataId + ", \"reportid\": 5019,"
                + " \"reportdataid\": 5801, \"approvedamt\": 100, \"amountunit\": \"one\", \"approved\": true}]}]}");
        assertTrue(auditToSumOrg(5020L).isSuccess());
        assertEquals(List.of("1301=160", "1302=50"), summaryView());
        assertEquals(List.of("5019 B", "5020 B"), sql("select concat_ws(' ', fid, fplanstatus) from t_fpm_report where fid in (5019, 5020) order by fid"));
        assertEquals("UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK FINISHED", Store.all("fpm_taskrecord").stream()
                .map(t -> t.getString("tasktype") + " " + t.getString("status")).collect(Collectors.joining()));
        ApprovedAmountAmtInfo row = new SumPlanRepository().loadApprovedAmtBySumId(5033L).getAmountAmtInfoList().get(0);
        assertEquals(160, row.getApprovedAmt().intValue());
        assertEquals(List.of("5801=100", "5811=60"), row.getAmtDetailInfoList().stream()
                .map(d -> d.getReportDataId() + "=" + d.getApprovedAmt().intValue()).sorted().collect(Collectors.toList()));
    }

    /** A summary report past the save state takes no more lower amounts. */
    @Test
    void auditReportRefusedWhenSummaryNotInSaveState() {
        Store.get("fpm_report", 5029L).set("billstatus", "C");
        FpmOperateResult<Void> result = auditToSumOrg(5019L);
        assertFalse(result.isSuccess());
        assertEquals(List.of("操作失败，计划编制单据“Plan”所关联的上级汇总单据“Sum”为非暂存状态。"), result.getMessageList());
    }

    /** Job 64: all audited lower reports still reporting are summed into the summary report at once. */
    @Test
    void sumAllLowerData() throws Exception {
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(SumPlanBizServiceImpl.class.getName(), "sumReportSumAllData", null, "5033");
        assertTrue(result.isSuccess());
        assertEquals(List.of("1301=160", "1302=50"), summaryView());

        // job 80: a summary template whose org scope is the direct sub level shows the lower orgs' rows too
        Store.get("fpm_template_bak", 5018L).getDynamicObjectCollection("dimsettingentry").get(0).set("dimmemberscope", "directsub");
        FpmOperateResult<SumPlanRecord> loaded = new SumPlanBizServiceImpl().loadWithReport(5033L);
        assertEquals(List.of("1000/1301=160", "1000/1302=50", "1001/1301=100", "1001/1302=40", "1002/1301=60", "1002/1302=10"),
                loaded.getData().getSumPlanReportList().get(0).getReportDataList().stream()
                        .map(d -> d.getDimValList().get(0) + "/" + d.getDimValList().get(3) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList()));
    }

    /** Job 61: auditing the top summary record makes it, its report and the lower reports effective. */
    @Test
    void auditSumPlanMakesReportsEffective() {
        SumPlanBizServiceImpl service = new SumPlanBizServiceImpl();
        assertTrue(service.sumReportSumAllData(5033L).isSuccess());
        FpmOperateResult<Void> result = service.audit(5033L, system());
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        assertEquals(List.of("5019 C", "5020 C", "5029 C"), sql("select concat_ws(' ', fid, fplanstatus) from t_fpm_report where fid between 5000 and 5999 order by fid"));
        assertEquals(List.of("5801 1", "5802 1", "5811 1", "5812 1"), sql("select concat_ws(' ', fentryid, feffectflag) from t_fpm_reportdatamain where fid in (5019, 5020) order by fentryid"));
        assertEquals(List.of("1"), sql("select distinct feffectflag from t_fpm_reportdatamain where fid = 5029"));
        assertEquals(List.of("C"), sql("select fplanstatus from t_fpm_reportplansum where fid = 5033"));
    }

    /** Job 56: withdrawing an audited lower report takes its amounts back out of the summary report and disables it. */
    @Test
    void unAuditReportCancelsItsSum() throws Exception {
        assertTrue(new SumPlanBizServiceImpl().sumReportSumAllData(5033L).isSuccess());
        IReportBizService reportService = FpmServiceFactory.getBizService(IReportBizService.class);
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(5019L);
        assertTrue(reportService.unAuditReport(report, ReportOpType.OP).isSuccess());
        assertEquals(List.of("1301=60", "1302=10"), summaryView());
        assertEquals(List.of("5019 A", "5020 B"), sql("select concat_ws(' ', fid, fplanstatus) from t_fpm_report where fid in (5019, 5020) order by fid"));
        assertEquals(List.of("5019 cancel", "5020 sum"), Store.get("fpm_report", 5029L).getDynamicObjectCollection("sumentry").stream()
                .map(r -> r.get("sumorgreportid") + " " + r.get("sumstatus")).collect(Collectors.toList()));
    }

    /** Job 62: un-auditing the top summary record sends it and the lower reports back to reporting; auditing it again
     * with the config unchanged keeps the config snapshot of the first audit (job 61). */
    @Test
    void unAuditSumPlanReturnsReportsToReporting() {
        SumPlanBizServiceImpl service = new SumPlanBizServiceImpl();
        assertTrue(service.sumReportSumAllData(5033L).isSuccess());
        assertTrue(service.audit(5033L, system()).isSuccess());
        assertTrue(service.unAudit(5033L, system()).isSuccess());
        assertEquals(List.of("5019 B C", "5020 B C", "5029 A A"),
                sql("select concat_ws(' ', fid, fplanstatus, fbillstatus) from t_fpm_report where fid between 5000 and 5999 order by fid"));
        assertEquals(List.of("5801 0", "5802 0", "5811 0", "5812 0"),
                sql("select concat_ws(' ', fentryid, feffectflag) from t_fpm_reportdatamain where fid in (5019, 5020) order by fentryid"));
        assertEquals(List.of("0"), sql("select distinct feffectflag from t_fpm_reportdatamain where fid = 5029"));
        assertEquals(List.of("A"), sql("select fplanstatus from t_fpm_reportplansum where fid = 5033"));

        assertTrue(service.audit(5033L, system()).isSuccess());
        assertEquals(1, Store.all("fpm_summaryconfig_snp").size());
    }

    /** Jobs 61-62: with 1000 a region under the head office 990, auditing the region's summary record sums its lower
     * reports into the head office's summary report and leaves its own reporting; un-auditing takes them out again. */
    @Test
    void regionAuditSumsIntoHeadOffice() {
        DynamicObject head = Store.copy(Store.get("fpm_member", 1000L));
        head.set("id", 990L);
        Store.put("fpm_member", head);
        Store.get("fpm_member", 1000L).set("parent", head);
        DynamicObjectCollection tree = Store.get("fpm_summaryconfig", 90L).getDynamicObjectCollection("treeentryentity");
        tree.get(0).set("sum_parentorg", head);
        DynamicObject top = tree.addNew();
        top.set("sum_reportorg", head);
        top.set("sum_issumaudit", true);
        DynamicObject headReport = Store.copy(Store.get("fpm_report", 5029L));
        headReport.set("id", 5039L);
        headReport.set("reportorg", head);
        headReport.getDynamicObjectCollection("periodmember").forEach(row -> row.set("id", 0L));
        Store.put("fpm_report", headReport);

        SumPlanBizServiceImpl service = new SumPlanBizServiceImpl();
        assertTrue(service.sumReportSumAllData(5033L).isSuccess());
        assertTrue(service.audit(5033L, system()).isSuccess());
        assertEquals(List.of("5019 B C", "5020 B C", "5029 B C", "5039 A A"),
                sql("select concat_ws(' ', fid, fplanstatus, fbillstatus) from t_fpm_report where fid between 5000 and 5999 order by fid"));
        assertEquals(List.of("990/1301=160", "990/1302=50"), Store.get("fpm_report", 5039L).getDynamicObjectCollection("maindimentry").stream()
                .map(e -> e.get("orgmem") + "/" + e.get("subjectmem") + "=" + e.getBigDecimal("planamt").intValue()).collect(Collectors.toList()));

        assertTrue(service.unAudit(5033L, system()).isSuccess());
        assertEquals(List.of("5029 A A"), sql("select concat_ws(' ', fid, fplanstatus, fbillstatus) from t_fpm_report where fid = 5029"));
        assertEquals(List.of("0"), sql("select distinct cast(fplanamt as int) from t_fpm_reportdatamain where fid = 5039"));
    }

    /** Job 67: an effective summary report is summed again from its lower reports' current amounts. */
    @Test
    void recalculateSumPlanResumsLowerReports() throws Exception {
        assertTrue(new SumPlanBizServiceImpl().sumReportSumAllData(5033L).isSuccess());
        Store.get("fpm_report", 5029L).set("billstatus", "C");
        Store.get("fpm_report", 5029L).set("planstatus", "C");
        Store.get("fpm_report", 5019L).getDynamicObjectCollection("maindimentry").get(0).set("planamt", new BigDecimal("130"));
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(SumPlanBizServiceImpl.class.getName(), "recalculateSumPlanAmt", null,
                "{\"systemId\": 7, \"reportPeriodId\": 1101, \"reportOrgIds\": [1000]}");
        assertTrue(result.isSuccess());
        assertEquals(List.of("1301=190", "1302=50"), summaryView());
    }

    /** Job 63: without an inner offset rule for the system nothing is offset; the org offset amounts are a no-op. */
    @Test
    void innerOffsetNeedsARule() throws Exception {
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(SumPlanBizServiceImpl.class.getName(), "innerCancelAmt", null, "5033");
        assertEquals(List.of("当前体系没有可用的内部抵消规则。"), result.getMessageList());
        assertTrue(new SumPlanBizServiceImpl().genSumOrgOffsetAmt(5033L).isSuccess());
        assertEquals(List.of(), Store.all("fpm_innercancelrecord"));
    }

    /** Job 66: the summary analysis of the record shows the summary report's amounts in the analysis template; over the
     * lower orgs it sums their plan rows, a row one org lacks counting as zero. */
    @Test
    void summaryAnalysisReport() {
        SumPlanBizServiceImpl service = new SumPlanBizServiceImpl();
        assertTrue(service.sumReportSumAllData(5033L).isSuccess());
        ReportTemplate template = FpmServiceFactory.getBizService(ITemplateRepository.class).loadTemplateBak(List.of(5018L)).get(0);
        AnalysisHeader header = JSON.parseObject("{\"bodySystemId\": 7, \"reportSumId\": 5029, \"reportSumRecordId\": 5033, \"sumReportOrg\": 1000,"
                + " \"org\": [1000, 1001, 1002], \"periodId\": [1101], \"currency\": [1201], \"subjects\": [1301, 1302]}", AnalysisHeader.class);
        FpmOperateResult<Report> result = service.loadSumPlanAnalysisReport(system(), template, header);
        assertTrue(result.isSuccess());
        assertEquals(List.of("1301=160", "1302=50"), result.getData().getReportDataList().stream()
                .map(d -> d.getDimValList().get(1) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList()));

        // over the lower orgs, with the analysis template on their plan template, where 1002 has no row of subject 1302
        Store.get("fpm_report", 5020L).getDynamicObjectCollection("maindimentry").remove(1);
        ReportTemplate lowerOrgs = FpmServiceFactory.getBizService(ITemplateRepository.class).loadTemplateBak(List.of(5017L)).get(0);
        lowerOrgs.setTemplateUse(TemplateUseType.ANALYSIS);
        header.setOrg(List.of(1001L, 1002L));
        assertEquals(List.of("1301=160", "1302=40"), service.loadSumPlanAnalysisReport(system(), lowerOrgs, header).getData().getReportDataList()
                .stream().map(d -> d.getDimValList().get(1) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList()));
    }

    /** Job 66: the summary-process detail report lists the detail rows of the lower orgs' reporting detail sub-reports
     * (sumplandetail.json; 5041 is still saved), ordered by member, from the template's first data row; without a
     * summary config it stops. */
    @Test
    void summaryDetailAnalysisReport() throws Exception {
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("sumplandetail.json"), StandardCharsets.UTF_8));
        ReportTemplate template = FpmServiceFactory.getBizService(ITemplateRepository.class).loadTemplate(List.of(620L)).get(0);
        AnalysisHeader header = JSON.parseObject("{\"reportSumId\": 5029, \"org\": [1001, 1002], \"periodId\": [1101]}", AnalysisHeader.class);
        FpmOperateResult<Report> result = new SumPlanBizServiceImpl().loadSumPlanDetailAnalysisReport(system(), template, header);
        assertEquals(List.of("3 1001/1301/C-2=70", "4 1001/1302/C-1=30"), result.getData().getReportDataList().stream()
                .map(d -> d.getRow() + " " + d.getDimValList().get(0) + "/" + d.getDimValList().get(3) + "/" + d.getDimValList().get(4)
                        + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList()));

        Store.remove("fpm_summaryconfig", 90L);
        assertEquals("sumPlanParamConfigs is null", assertThrows(KDBizException.class,
                () -> new SumPlanBizServiceImpl().loadSumPlanDetailAnalysisReport(system(), template, header)).getMessage());
    }

    /** Jobs 60 and 65: a saved record keeps its changes; the lower plan counts are read from its count row. */
    @Test
    void saveAndCountSumPlan() {
        SumPlanBizServiceImpl service = new SumPlanBizServiceImpl();
        SumPlanRecord record = service.load(5033L);
        record.setName("Sum 2");
        assertTrue(service.save(record).isSuccess());
        assertEquals("Sum 2", Store.get("fpm_reportplansum", 5033L).getString("name"));
        assertEquals("5029", Store.get("fpm_reportplansum", 5033L).getString("sumreportids"));

        DB.update(DBRoute.of("fpm"), "update t_fpm_reportplansum set fsubplannum = ?, freportedplannum = ?, funreportedplannum = ? where fid = ?",
                new Object[]{2, 1, 1, 5033L});
        SumPlanRecordCount count = service.countSumPlan(5033L);
        assertEquals("2 1 1", count.getSubPlanNum() + " " + count.getReportedPlanNum() + " " + count.getUnReportedPlanNum());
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
