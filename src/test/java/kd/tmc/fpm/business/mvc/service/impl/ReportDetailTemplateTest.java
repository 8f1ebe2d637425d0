/*
 * Jobs 51, 53 and 57 on a detail template: report 820 (org 1001, January) lists plan rows by subject with a contract
 * number and a plan amount column, both detail plan fields (fpm_detailplanfields 202 and 201) of plan system 7.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.BillMatchRuleConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class ReportDetailTemplateTest {

    private String data;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        data = IOUtils.toString(getClass().getResourceAsStream("detail.json"), StandardCharsets.UTF_8);
    }

    private static List<String> rows(Report report) {
        return report.getReportDataList().stream().map(d -> d.getDimValList().get(3) + "/" + d.getDimValList().get(4) + "=" + d.getPlanAmt().intValue())
                .collect(Collectors.toList());
    }

    /** Job 51: each detail row comes back with its subject, its contract number and its plan amount. */
    @Test
    void loadDetailReport() throws Exception {
        @SuppressWarnings("unchecked")
        FpmOperateResult<Report> result = (FpmOperateResult<Report>) Launcher.run(ReportBizService.class.getName(), "loadReport", data, "820");
        assertTrue(result.isSuccess());
        assertEquals(List.of("1301/C-1=100", "1302/C-2=40", "1301/C-3=30"), rows(result.getData()));
    }

    /** Job 53: a changed contract number and plan amount of a detail row are saved to its detail and main entry; a
        contract number kept in an extra detail field (extra_1) is saved to its entry field detailext1. */
    @Test
    void saveDetailReport() throws Exception {
        for (String[] typeAndField : new String[][]{{"contract_no", "contractno"}, {"extra_1", "detailext1"}}) {
            Store.clear();
            Launcher.load(data.replace("\"contract_no\"", "\"" + typeAndField[0] + "\"").replace("\"contractno\"", "\"" + typeAndField[1] + "\""));
            IReportBizService service = FpmServiceFactory.getBizService(IReportBizService.class);
            FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
            Report report = service.loadReport(820L, system, false).getData();
            ReportData rent = report.getReportDataList().get(1);
            rent.getDimValList().set(4, "C-9");
            rent.setPlanAmt(new BigDecimal("45"));
            rent.setDirty(true);
            FpmOperateResult<Boolean> result = service.saveReport(report, system);
            assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
            assertEquals(List.of("1301/C-1=100", "1302/C-9=45", "1301/C-3=30"),
                    rows(service.loadReport(820L, system, false).getData()));
            assertEquals("C-9", Store.get("fpm_report", 820L).getDynamicObjectCollection("detailentry").stream()
                    .filter(d -> d.getLong("maindimdataid") == rent.getId()).findFirst().get().getString(typeAndField[1]));
        }
    }

    /**
     * Job 57: each bill matched by the rule's mappings (plan amount and contract number to the detail fields) adds
     * a detail row of its own below the others, linked to the bill, even where a manual row has the same subject
     * and contract.
     */
    @Test
    void smartGetValAddsDetailRows() throws Exception {
        Report report = smartGetVal(10);
        assertEquals(List.of("1301/C-1=100", "1301/C-3=30", "1301/C-5=12", "1302/C-2=40", "1302/C-2=7"),
                rows(report).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("C-5=2 row 6", "C-2=1 row 7"), Store.get("fpm_report", 820L).getDynamicObjectCollection("sourceidentry").stream()
                .map(s -> contract(s.getLong("rdi_reportdataid")) + "=" + s.get("sourcedocid") + " row "
                        + report.getReportDataList().stream().filter(d -> d.getId().equals(s.getLong("rdi_reportdataid"))).findFirst().get().getRow())
                .collect(Collectors.toList()));
    }

    /** A bill that would pass the template's maximum line count on its page is left out. */
    @Test
    void smartGetValStopsAtMaxLineCount() throws Exception {
        assertEquals(List.of("1301/C-1=100", "1301/C-3=30", "1302/C-2=40"),
                rows(smartGetVal(3)).stream().sorted().collect(Collectors.toList()));
    }

    /** Fetches bill 1 (Rent, C-2, 7) and bill 2 (Sales, C-5, 12) into report 820 and loads it again. */
    private Report smartGetVal(int maxLineCount) {
        JSONObject root = JSON.parseObject(data, Feature.OrderedField);
        root.getJSONArray("fpm_template_bak").getJSONObject(0).put("maxlinecount", maxLineCount);
        root.put("fpm_matchrule", JSON.parseArray("[{\"id\": 40, \"number\": \"MR\", \"name\": \"Collect\", \"enable\": true,"
                + " \"bodysys\": {\"id\": 7}, \"businessbill\": {\"id\": 800, \"number\": \"fpm_inoutcollect\"}, \"entryentity\": ["
                + "{\"entry_dimensiondetail\": {\"id\": 101}, \"entry_businessbillfield\": \"fundorg\", \"entry_matchprop\": \"name\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 102}, \"entry_businessbillfield\": \"period\", \"entry_matchprop\": \"name\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 103}, \"entry_businessbillfield\": \"currency\", \"entry_matchprop\": \"number\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 104}, \"entry_businessbillfield\": \"subject\", \"entry_matchprop\": \"number\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 202}, \"entry_businessbillfield\": \"contract\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 201}, \"entry_businessbillfield\": \"currentplanamount\"}]}]"));
        root.put("fpm_inoutcollect", JSON.parseArray("[" + bill(1, "S2", "C-2", "7") + ", " + bill(2, "S1", "C-5", "12") + "]"));
        Launcher.load(root.toJSONString());
        IReportBizService service = FpmServiceFactory.getBizService(IReportBizService.class);
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        Report report = service.loadReport(820L, system, false).getData();
        BillMatchRule rule = BillMatchRuleConverter.singleConvertToBillMatchRule(Store.get("fpm_matchrule", 40L), new HashMap<>());
        FpmOperateResult<Void> result = service.smartGetVal(rule, report, system, report.getTemplate().getAllTemplateDim(), true);
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        return service.loadReport(820L, system, false).getData();
    }

    private static String contract(long reportDataId) {
        return Store.get("fpm_report", 820L).getDynamicObjectCollection("detailentry").stream()
                .filter(d -> d.getLong("maindimdataid") == reportDataId).findFirst().get().getString("contractno");
    }

    /** An audited collection bill of org one in January, in CNY. */
    private static String bill(long id, String subject, String contract, String amount) {
        return "{\"id\": " + id + ", \"billno\": \"C" + id + "\", \"billstatus\": \"C\", \"currentplanamount\": " + amount
                + ", \"fundorg\": {\"id\": 500, \"_entity\": \"bos_org\"}, \"currency\": {\"id\": 1, \"_entity\": \"bd_currency\"},"
                + " \"period\": \"Jan\", \"subject\": \"" + subject + "\", \"contract\": \"" + contract + "\"}";
    }
}
