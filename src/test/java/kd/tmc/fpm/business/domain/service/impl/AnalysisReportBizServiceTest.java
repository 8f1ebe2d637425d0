/*
 * Jobs 78-79: an analysis report over the effective plan data of orgs 1001 and 1002, with their summary org
 * (1000) summed above them.
 */
package kd.tmc.fpm.business.domain.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Runs AnalysisReportBizService over the sumplan.json fixture, once by name through the launcher
 * and once by direct call on a summed record.
 */
class AnalysisReportBizServiceTest {

    @BeforeEach
    void load() throws Exception {
        // The store is cleared and the fixture reloaded before every test, so effect flags set in
        // one test never reach another.
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<String> analysis(String header) throws Exception {
        // The launcher calls loadReport by name with a JSON argument array holding the header and
        // then null.
        FpmOperateResult<Report> result = (FpmOperateResult<Report>) Launcher.run(AnalysisReportBizService.class.getName(), "loadReport", null,
                "[" + header + ", null]");
        assertTrue(result.isSuccess());
        // Each row is rendered as its first and fourth dimension values, which the expected
        // strings show to be org and subject, followed by its plan amount truncated to an integer.
        return result.getData().getReportDataList().stream()
                .map(d -> d.getDimValList().get(0) + "/" + d.getDimValList().get(3) + "=" + d.getPlanAmt().intValue()).collect(Collectors.toList());
    }

    /** Only effective data is analysed; each subject of the summary org is the sum of its orgs; a MULTI analysis queries
     * org by org. */
    @Test
    void analysesEffectiveDataWithOrgSum() throws Exception {
        String header = "{\"analysisReportType\": \"SINGLE\", \"bodySystemId\": 7, \"org\": [1001, 1002], \"periodId\": [1101],"
                + " \"currency\": [1201], \"subjects\": [1301, 1302]}";
        // Before any report is marked effective, the analysis finds no rows.
        assertEquals(List.of(), analysis(header));
        for (long id : new long[]{5019L, 5020L}) {
            // Every main-dimension row of reports 5019 and 5020 gets effectflag "1", which makes
            // their data effective.
            Store.get("fpm_report", id).getDynamicObjectCollection("maindimentry").forEach(r -> r.set("effectflag", "1"));
        }
        // The summary org 1000 holds the per-subject sum of its orgs: 100 + 60 = 160 and 40 + 10 =
        // 50.
        assertEquals(List.of("1000/1301=160", "1000/1302=50", "1001/1301=100", "1001/1302=40", "1002/1301=60", "1002/1302=10"), analysis(header));
        // Switching the report type to MULTI has to give exactly the rows that SINGLE gives.
        assertEquals(analysis(header), analysis(header.replace("SINGLE", "MULTI")));
    }

    /** Job 79: the summary record's sub report view lists the summary org's amounts over those of its lower orgs. */
    @Test
    void sumPlanSubReportShowsLowerOrgs() {
        // Summary record 5033 is summed first, so its report holds the amounts that the sub report
        // view reads.
        assertTrue(new SumPlanBizServiceImpl().sumReportSumAllData(5033L).isSuccess());
        AnalysisHeader header = JSON.parseObject("{\"bodySystemId\": 7, \"reportSumId\": 5029, \"reportSumRecordId\": 5033,"
                + " \"sumReportOrg\": 1000, \"periodId\": [1101], \"currency\": [1201], \"subjects\": [1301, 1302], \"exchangeRateTableId\": 3}",
                AnalysisHeader.class);
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        // The service is called directly with the loaded system 7 and a page cache, not through
        // the launcher.
        FpmOperateResult<Report> result = new AnalysisReportBizService().loadSumPlanSubReport(header, system, new FpmPageCacheService("p79"));
        assertTrue(result.isSuccess());
        // The sub report shows the same figures as the effective analysis above, with the summary
        // org's rows before those of orgs 1001 and 1002.
        assertEquals(List.of("1000/1301=160", "1000/1302=50", "1001/1301=100", "1001/1302=40", "1002/1301=60", "1002/1302=10"),
                result.getData().getReportDataList().stream().map(d -> d.getDimValList().get(0) + "/" + d.getDimValList().get(3) + "="
                        + d.getPlanAmt().intValue()).collect(Collectors.toList()));
    }
}
