/*
 * Job 91: pre-calculated actual amounts of a main-table report: a beginning-balance subject of the first
 * period takes its plan amount, a closing balance is computed from it, subjects that are neither balances nor formulas are zeroed.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class ReportActAmountCalculateServiceImplTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        String data = IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8);
        JSONObject root = JSON.parseObject(data, Feature.OrderedField);
        // the Tax subject (1303) is the beginning balance, planned at 30 in report 800
        root.getJSONArray("fpm_member").stream().map(JSONObject.class::cast).filter(m -> m.getLongValue("id") == 1303L)
                .forEach(m -> m.put("perioddirection", "beginning"));
        // the Rent subject (1302) is the closing balance: the opening balance plus Sales, on a template with the metric as a column
        root.getJSONArray("fpm_member").stream().map(JSONObject.class::cast).filter(m -> m.getLongValue("id") == 1302L)
                .forEach(m -> m.put("perioddirection", "ending"));
        root.getJSONArray("fpm_template_bak").getJSONObject(0).put("accountentry",
                List.of(Map.of("id", 6601, "account", Map.of("id", 1302), "inputtype", "formula", "formula", "[1303]+[1301]")));
        JSONObject report = root.getJSONArray("fpm_report").getJSONObject(0);
        JSONObject tax = (JSONObject) report.getJSONArray("maindimentry").getJSONObject(1).clone();
        tax.putAll(Map.of("id", 8003, "subjectmem", 1303, "planamt", 30.0, "orgplanamt", 30.0, "realamt", 3.0));
        report.getJSONArray("maindimentry").add(tax);
        report.getJSONArray("detailentry").add(new JSONObject(Map.of("id", 8103, "maindimdataid", 8003, "remark", "")));
        Launcher.load(root.toJSONString());
    }

    @Test
    void beginningBalanceTakesPlanAmount() {
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L);
        ReportCalculateDTO dto = new ReportCalculateDTO();
        dto.setReport(report);
        dto.setSystem(system);
        new ReportActAmountCalculateServiceImpl().calculateReport(dto);
        assertEquals(List.of("1301=0", "1302=50", "1303=30"), report.getReportDataList().stream()
                .map(d -> d.getDimValList().get(3) + "=" + d.getPreCalcActAmt().intValue()).collect(Collectors.toList()));
    }

    /** Job 53 saves the report as the plan form loads it, split by metric, here on a template naming its metrics in its
        metric entry only: the stored rows take the same pre-calculated amounts. */
    @Test
    void saveOfSplitReportStoresPreCalculatedAmounts() {
        Store.get("fpm_template_bak", 650L).getDynamicObjectCollection("dimsettingentry").removeIf(e -> e.getLong("id") == 170L);
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        IReportBizService service = FpmServiceFactory.getBizService(IReportBizService.class);
        assertTrue(service.saveReport(service.loadReport(800L, system, false).getData(), system).isSuccess());
        assertEquals(List.of("1301=0", "1302=50", "1303=30"), Store.get("fpm_report", 800L).getDynamicObjectCollection("maindimentry").stream()
                .map(r -> r.get("subjectmem") + "=" + ((Number) r.get("precalcrealamt")).intValue()).sorted().collect(Collectors.toList()));
    }

    /** Report 800 over the first quarter (1110) of a quarterly system with monthly detail periods, on a template of the
        given type whose subject scope also names the given members: Sales holds pre-calculated actual amounts of 10 in
        January and 20 in February, and 50 on the quarter row. */
    private static void loadQuarter(String templateType, long... extraSubjects) throws Exception {
        Store.clear();
        JSONObject root = JSON.parseObject(IOUtils.toString(ReportActAmountCalculateServiceImplTest.class
                .getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        root.getJSONArray("fpm_orgreporttype").getJSONObject(0).putAll(Map.of("orgreportcycle", "Q", "orgreporttype", "M"));
        JSONArray members = root.getJSONArray("fpm_member");
        JSONObject quarter = null;
        for (JSONObject month : members.stream().map(JSONObject.class::cast).collect(Collectors.toList())) {
            if (month.getLongValue("id") == 1101L) {
                quarter = (JSONObject) month.clone();
            }
            if (month.getLongValue("id") == 1101L || month.getLongValue("id") == 1102L) {
                month.putAll(Map.of("level", 3, "parent", Map.of("id", 1110)));
            }
        }
        quarter.putAll(Map.of("id", 1110, "number", "2026-Q1", "name", "Q1", "isleaf", false, "level", 2, "enddate", "2026-03-31"));
        members.add(quarter);
        for (String entity : List.of("fpm_template", "fpm_template_bak")) {
            JSONObject template = root.getJSONArray(entity).getJSONObject(0);
            template.put("templatetype", templateType);
            for (JSONObject dim : template.getJSONArray("dimsettingentry").stream().map(JSONObject.class::cast).collect(Collectors.toList())) {
                JSONArray scope = dim.getJSONArray("plantemplatemember");
                if (dim.getJSONObject("dimbd").getLongValue("id") == 102L) {
                    scope.clear();
                    List.of(1110, 1101, 1102).forEach(id -> scope.add(Map.of("fbasedataid", Map.of("id", id))));
                } else if (dim.getJSONObject("dimbd").getLongValue("id") == 104L) {
                    for (long id : extraSubjects) {
                        scope.add(Map.of("fbasedataid", Map.of("id", id)));
                    }
                }
            }
        }
        JSONObject report = root.getJSONArray("fpm_report").getJSONObject(0);
        report.putAll(Map.of("reportperiod", Map.of("id", 1110), "periodmember", List.of(Map.of("fbasedataid", Map.of("id", 1110)))));
        JSONArray rows = report.getJSONArray("maindimentry");
        JSONObject sales = rows.getJSONObject(0);
        rows.clear();
        report.getJSONArray("detailentry").clear();
        long[][] periodAmounts = {{1110, 50}, {1101, 10}, {1102, 20}};
        for (int i = 0; i < periodAmounts.length; i++) {
            JSONObject row = (JSONObject) sales.clone();
            row.putAll(Map.of("id", 8001 + i, "periodmem", periodAmounts[i][0], "entryreportperiod", 1110, "origindatarow", i,
                    "precalcrealamt", periodAmounts[i][1]));
            rows.add(row);
            report.getJSONArray("detailentry").add(Map.of("id", 8101 + i, "maindimdataid", 8001 + i, "remark", ""));
        }
        Launcher.load(root.toJSONString());
    }

    /** The quarter's Sales rows as period=pre-calculated actual amount, after summing report 800 into its parent periods. */
    private static List<String> sumSalesToQuarter(boolean finalState, int times) {
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L);
        for (int i = 0; i < times; i++) {
            report.sumToParentPeriod(system, finalState);
        }
        return report.getReportDataList().stream().filter(d -> Long.valueOf(1301L).equals(d.getDimValByDimType(DimensionType.SUBJECTS)))
                .map(d -> d.getDimValByDimType(DimensionType.PERIOD) + "=" + d.getPreCalcActAmt().intValue()).collect(Collectors.toList());
    }

    /** Summing a detail-template report in its final state into its parent periods, once or again, gives the quarter the
        months' pre-calculated actual amounts, not added to the amount it held. */
    @Test
    void finalSumToParentPeriodReplacesQuarterPreCalculatedAmount() throws Exception {
        loadQuarter("detail");
        assertEquals(List.of("1110=30", "1101=10", "1102=20"), sumSalesToQuarter(true, 2));
    }

    /** A fixed template whose subject scope still names a member (1399) that the subject dimension no longer has: the
        parent-period sum passes that member over and fills the quarter. */
    @Test
    void sumToParentPeriodPassesOverScopeMemberMissingFromDimension() throws Exception {
        loadQuarter("fixed", 1399L);
        assertEquals(List.of("1110=30", "1101=10", "1102=20"), sumSalesToQuarter(false, 1));
    }
}
