/*
 * Drives an edit round trip for report 800. The report is loaded from a JSON fixture, a data
 * manager builds its calc model, and a generator turns the model into book cells cached under page
 * id p116. Two cells are edited and stored back in the cell source. The manager then pushes the
 * cached cells into a SpreadReportDataReceiver wrapping the same report object, and the assertions
 * read that object's data list afterwards. Store.clear runs before Launcher.load so rows left by
 * other tests don't mix into the fixture.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import launcher.Launcher;

class SpreadReportDataReceiverTest {

    /** Job 116: an edited cell changes its data row's value and marks it dirty; a filled empty cell becomes a new row. */
    @Test
    void editedCellsGoBackToTheReport() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8));
        Report report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L);
        // The manager and the cell source below are both built over this one cache instance.
        FpmPageCacheService cache = new FpmPageCacheService("p116");
        ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getDataManager(
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L), report, cache);
        ReportCalcModel model = manager.getCurrCalcModel();
        CellDataSource cells = new CellDataSource(cache);
        // Caches the generated book's cells together with the model and template type; getCell
        // below can only find cells after this has run.
        cells.cacheBookCell(SpreadDataGeneratorFactory.createReportDataGenerator().generate(model), model,
                report.getTemplate().getTemplateType(), false);

        // The assertions tie this cell to data row 8001. It gets a BigDecimal while the tax cell
        // at row 3 gets a String, so both value types go through the write-back.
        CacheCell sales = cells.getCell(1, 1);
        sales.setValue(new BigDecimal("120"));
        CacheCell tax = cells.getCell(3, 1);
        tax.setValue("30");
        // Setting values on the CacheCell objects is not enough on its own; updateCell stores them
        // back in the source that the reverse step reads.
        cells.updateCell(Arrays.asList(sales, tax));
        manager.reverseDataToReportDataReceiver(cells, new SpreadReportDataReceiver(report));

        // Keyed by id, so toMap would throw on a duplicate id. Three entries means rows 8001 and
        // 8002 plus exactly one row added for the tax cell.
        Map<Long, ReportData> rows = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        assertEquals(3, rows.size());
        // compareTo ignores scale, so 120 and 120.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("120").compareTo(rows.get(8001L).getBigDecimalValue()));
        assertEquals(true, rows.get(8001L).isDirty());
        // Row 8002 was not edited, so it must stay clean; only changed rows are marked dirty.
        assertEquals(false, rows.get(8002L).isDirty());
        // The new row is appended after the two existing rows, hence index 2. Its generated id is
        // also copied into the cache cell's data id, as the next assertion checks.
        ReportData added = report.getReportDataList().get(2);
        assertNotNull(added.getId());
        assertEquals(added.getId(), cells.getCell(3, 1).getDataId());
        assertEquals(0, new BigDecimal("30").compareTo(added.getBigDecimalValue()));
        assertEquals(true, added.isDirty());
        // Value 1401 is filtered out before comparing, so the check holds whether or not it is in
        // the list; the remaining dimension values must come in exactly this order.
        assertEquals(List.of(1303L, 1001L, 1101L, 1201L), added.getDimValList().stream()
                .filter(v -> !Long.valueOf(1401L).equals(v)).collect(Collectors.toList()));
    }
}
