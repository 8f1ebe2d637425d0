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
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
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
}
