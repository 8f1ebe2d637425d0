/*
 * Tests how ReportDataManagerFactoryV2 builds ReportDataManagerV2 instances for report 800 of
 * system 7. Each test loads the report.json fixture into the store, sometimes edited first by
 * string replacement or JSON changes, and the repositories then read the system and report from
 * it. The calc model each manager builds is compared as row, column, value and data id strings.
 * Each manager gets its own page id, and one test round-trips a manager through the page cache.
 */
package kd.tmc.fpm.business.spread.datamanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import launcher.Launcher;

class ReportDataManagerFactoryV2Test {

    /**
     * The raw fixture text is kept unloaded so each test can edit it before calling Launcher.load.
     */
    private String data;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        data = IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8);
    }

    private FundPlanSystem system() {
        // Reads through the repository from the store, so it works only after Launcher.load in the
        // same test.
        return FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
    }

    private Report report() {
        return FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L);
    }

    private static List<String> cells(ReportCalcModel model) {
        // Gives "row,col=value#dataId". For example, "1,1=100.0#8001" is row 1, column 1, amount
        // 100 from data row 8001, and an empty cell shows null#null.
        return model.getDataValList().stream().map(v -> v.getRow() + "," + v.getCol() + "=" + v.getValue() + "#" + v.getDataId())
                .collect(Collectors.toList());
    }

    /** Job 104: the manager of a plan report holds the page's calc model with the report's amounts in their cells; a
        row dimension that includes a sum ends in a total row. */
    @Test
    void reportManagerFillsTheCells() {
        Launcher.load(data);
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getDataManager(system(), report(), new FpmPageCacheService("p104"));
        assertEquals(800L, manager.getReportId());
        ReportCalcModel model = manager.getCurrCalcModel();
        // Row 3 (Tax) has no data row, so its cell stays null.
        assertEquals(List.of("1,1=100.0#8001", "2,1=50.0#8002", "3,1=null#null"), cells(model));
        assertEquals(List.of("Sales", "Rent", "Tax"),
                model.getRowDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.toList()));
        assertEquals("Plan", model.getColDimValList().get(0).getDisplayVal());

        ReportDataManagerV2 bias = ReportDataManagerFactoryV2.getExecBiasAnalysisDataManager(system(), report(), new FpmPageCacheService("p104b"));
        // The bias-analysis manager yields exactly the same cells for this report.
        assertEquals(cells(model), cells(bias.getCurrCalcModel()));

        Store.clear();
        // Setting isincludesum on the row dimension adds one trailing total row. The replace only
        // works if the fixture text matches the quoted spacing exactly.
        Launcher.load(data.replace("\"type\": \"row\"", "\"type\": \"row\", \"isincludesum\": true"));
        model = ReportDataManagerFactoryV2.getDataManager(system(), report(), new FpmPageCacheService("p104g")).getCurrCalcModel();
        assertEquals(List.of("Sales", "Rent", "Tax", "合计"),
                model.getRowDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.toList()));
    }

    /** A system whose metric dimension lacks the actual-amount member cannot build the formulas. */
    @Test
    void missingActualMetricFails() {
        // Swapping the ACTMAT preset for LOCKAMT leaves the metric dimension without its
        // actual-amount member, so the factory throws KDBizException.
        Launcher.load(data.replace("\"metricpresettype\": \"ACTMAT\"", "\"metricpresettype\": \"LOCKAMT\""));
        assertThrows(KDBizException.class,
                () -> ReportDataManagerFactoryV2.getDataManager(system(), report(), new FpmPageCacheService("p104c")));
    }

    /** Job 105: a manager kept as JSON in the page cache comes back with its model, repository and system. */
    @Test
    void restoresFromPageCache() {
        Launcher.load(data);
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getDataManager(system(), report(), new FpmPageCacheService("p105"));
        PageCache pageCache = new PageCache("p105");
        // A PageCache for the same page id p105 starts empty, so no manager is restored from it.
        assertNull(ReportDataManagerFactoryV2.getReportDataManagerV2(pageCache));

        // The manager is stored under the key reportdatamanager_cache, and the factory reads it
        // back from that key.
        pageCache.put("reportdatamanager_cache", FpmSerializeUtil.serialize(manager));
        ReportDataManagerV2 back = ReportDataManagerFactoryV2.getReportDataManagerV2(pageCache);
        assertNotNull(back);
        assertEquals(800L, back.getReportId());
        assertEquals(cells(manager.getCurrCalcModel()), cells(back.getCurrCalcModel()));
        // The restored manager gets the V2 plan repository, not some other repository type.
        assertSame(ReportPlanRepositoryV2.class, back.getRepository().getClass());
        assertEquals("Sys", back.getSystem().getName());
    }

    /** Job 104 (adjust view): the manager of a change record's report shows the amounts before and the adjustment, only
     * the adjustment cells pointing at the data rows. */
    @Test
    void adjustManagerShowsTheAdjustment() throws Exception {
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/adjust.json"), StandardCharsets.UTF_8));
        // Change record 950 over report 800, loaded from adjust.json with an empty change header.
        IReportDataManagerV2 manager = new PlanChangeManageServiceImpl().load(950L, 800L, null, new PlanChangeHeader(),
                new FpmPageCacheService("p104d")).getData();
        assertEquals(800L, manager.getReportId());
        // Column 1 holds the amounts before the change with no data id. Column 2 holds the
        // adjustment, linked to 8001 and 8002. Row 3 is empty in both columns.
        assertEquals(List.of("1,1=100.0#null", "1,2=20#8001", "2,1=50.0#null", "2,2=0#8002", "3,1=null#null", "3,2=null#null"),
                cells(manager.getCurrCalcModel()));
    }

    /** Job 104 (sum report view): a summary plan loaded as the report service loads it shows each row's metric value in
     * the metric's column; with a template that has no metric dimension, its rows show their plan amounts. */
    @Test
    void sumReportManagerFillsTheCells() {
        // Only the plan type is switched to sumplan, so the report service loads report 800 as a
        // SumPlanReport.
        String sumData = data.replace("\"reportplantype\": \"reportplan\"", "\"reportplantype\": \"sumplan\"");
        Launcher.load(sumData);
        Report loaded = FpmServiceFactory.getBizService(IReportBizService.class).loadReport(800L).getData();
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getSumReportDataManager(system(), (SumPlanReport) loaded, null,
                new FpmPageCacheService("p104e"));
        // For a sum report the data id shows as a list: row 1 holds [4444] and row 2 an empty
        // list.
        assertEquals(List.of("1,1=100.0#[4444]", "2,1=50.0#[]", "3,1=null#null"), cells(manager.getCurrCalcModel()));

        Store.clear();
        JSONObject json = JSON.parseObject(sumData);
        // The template and its backup are edited the same way. Their metric entries are emptied,
        // the column dimension is removed, and the second remaining dimension becomes the column.
        for (String entity : List.of("fpm_template", "fpm_template_bak")) {
            JSONObject template = json.getJSONArray(entity).getJSONObject(0);
            template.put("metricentry", new JSONArray());
            JSONArray dims = template.getJSONArray("dimsettingentry");
            dims.removeIf(dim -> "col".equals(((JSONObject) dim).getString("type")));
            dims.getJSONObject(1).put("type", "col");
        }
        Launcher.load(json.toJSONString());
        // Here the report is loaded through the repository, not the report service, and cast to
        // SumPlanReport. The cells still match the metric-based layout.
        manager = ReportDataManagerFactoryV2.getSumReportDataManager(system(), (SumPlanReport) report(), null, new FpmPageCacheService("p104f"));
        assertEquals(List.of("1,1=100.0#[4444]", "2,1=50.0#[]", "3,1=null#null"), cells(manager.getCurrCalcModel()));
    }
}
