/*
 * Loads report 800 from a formula fixture, builds its calc model through the data manager and
 * checks the filled values and summary formulas cell by cell. The cell helper finds the model
 * value at a row and column. manager.update takes typed edits and returns the cells that changed,
 * including the summary cell recomputed from them, while an edit to the summary cell itself
 * returns nothing. The second test appends a template account entry with no account before loading
 * and expects the same total.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.spread.widget.core.Cell;
import launcher.Launcher;

class ReportModelActionsTest {

    /**
     * findFirst().get() throws NoSuchElementException when the model has no value at that row and
     * column, instead of returning null.
     */
    private static ReportCalcVal cell(ReportCalcModel model, int row, int col) {
        return model.getDataValList().stream().filter(v -> v.getRow() == row && v.getCol() == col).findFirst().get();
    }

    /** Job 120: the fill action puts the report's amounts in their cells, the formula action gives a summary
     * subject the sum of its children (recomputed when the report is being edited and when a child changes). */
    @Test
    void fillAndSummaryFormula() throws Exception {
        Store.clear();
        // report 800 is saved (being edited); subject Total (1300) sums Sales (1301) and Rent (1302)
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/formula.json"), StandardCharsets.UTF_8));
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getDataManager(
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L), new FpmPageCacheService("p120"));
        ReportCalcModel model = manager.getCurrCalcModel();

        // Row 2 is Sales, filled from data row 8001 with 100.
        assertEquals(8001L, cell(model, 2, 1).getDataId());
        assertEquals(100.0, ((Number) cell(model, 2, 1).getValue()).doubleValue());
        // Total at row 1 sums the rows below it. Excel rows count from 1, so model rows 2 and 3
        // become B3 and B4, each weighted by 1.
        assertEquals("=B3*1+B4*1", cell(model, 1, 1).getFormula().toExcelFormula());
        // The filled amounts give 100 + 50 = 150.
        assertEquals(150.0, ((Number) cell(model, 1, 1).getValue()).doubleValue());
        assertNull(cell(model, 4, 1).getFormula());

        // Row 3 is Rent, and the text "1,000" is read as 1000. The result lists the edited cell
        // first, then Total recomputed as 100 + 1000 = 1100. stripTrailingZeros plus toPlainString
        // turns 1000.00 or 1E+3 into "1000", so scale doesn't affect the comparison.
        List<Cell> changed = manager.update(List.of(new CellDataUpdateInfo(3, 1, "1,000")), null);
        assertEquals(List.of("3,1=1000", "1,1=1100"), changed.stream()
                .map(c -> c.getRow() + "," + c.getCol() + "=" + new BigDecimal(c.getValue().toString()).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()));
        // the summary cell itself cannot be typed into
        assertEquals(List.of(), manager.update(List.of(new CellDataUpdateInfo(1, 1, "5")), null));
    }

    /** Job 120 on a template with a subject row whose account is still empty: the report opens and sums as before. */
    @Test
    void summaryFormulaWithEmptySubjectRow() throws Exception {
        Store.clear();
        // Feature.OrderedField keeps the keys in file order, so the rewritten text matches the
        // file apart from the added entry.
        JSONObject root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/formula.json"),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Adds an account entry to the first template copy with only an id and an input type, so
        // that subject row has no account.
        root.getJSONArray("fpm_template_bak").getJSONObject(0).getJSONArray("accountentry")
                .add(new JSONObject(Map.of("id", 6504, "inputtype", "manual")));
        // The edited tree is serialized again and loaded in place of the file.
        Launcher.load(root.toJSONString());
        ReportCalcModel model = ReportDataManagerFactoryV2.getDataManager(
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L), new FpmPageCacheService("p120")).getCurrCalcModel();

        // The extra empty row must not change the sum: Total is still 100 + 50 = 150.
        assertEquals(150.0, ((Number) cell(model, 1, 1).getValue()).doubleValue());
    }
}
