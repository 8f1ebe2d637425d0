/*
 * Tests spread command generation for the report sheet and its menus. The first test builds a Book
 * from report 800 of system 7, through the report data generator and the V2 data manager. It runs
 * the initialization chain into a SpreadCommandInvoker and inspects the recorded commands, each a
 * map with method and args keys. The second test runs the toolbar and context-menu generator with
 * no store data at all.
 */
package kd.tmc.fpm.business.spread.command.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import launcher.Launcher;

class ReportInitializationGeneratorTest {

    private static Object args(List<Map<String, Object>> commands, String method, int index) {
        // index counts only commands with the given method name. For example, index 1 for
        // updateCellValues is the second such command, not the second command overall.
        return commands.stream().filter(c -> method.equals(c.get("method"))).collect(Collectors.toList()).get(index).get("args");
    }

    /** Job 115: a report's Book is drawn on the sheet: cleared, values written, styled and frozen below its headers. */
    @Test
    @SuppressWarnings("unchecked")
    void drawsTheReportBook() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8));
        // The Book is generated from the data manager's current calc model, so system 7 and report
        // 800 must already be loaded into the store.
        Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(ReportDataManagerFactoryV2.getDataManager(
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L),
                new FpmPageCacheService("p115")).getCurrCalcModel());

        SpreadCommandInvoker invoker = new SpreadCommandInvoker();
        // The row and column sizes 20 and 8 come back unchanged as rowCount and colCount in the
        // clearSheet args.
        new ReportInitializationGenerator(Arrays.asList(20), Arrays.asList(8)).generatorChain(invoker, book).execute();
        List<Map<String, Object>> commands = invoker.getCommandList();
        // The whole command sequence is compared in order, so adding, removing or reordering a
        // step in the chain fails this check.
        assertEquals(List.of("clearSheet", "setSheetSize", "updateCellValues", "updateCellValues", "lockSheets", "setCellStyles",
                "autoFitRows", "autoFitCols", "autoFitCols", "frozenRowAndCol"),
                commands.stream().map(c -> c.get("method")).collect(Collectors.toList()));
        assertEquals(Map.of("rowCount", 20, "colCount", 8), args(commands, "clearSheet", 0));
        // The second updateCellValues call carries the AMOUNT values; dropping the null cells
        // leaves the two report amounts, 100 and 50.
        Map<String, Object> amounts = (Map<String, Object>) args(commands, "updateCellValues", 1);
        assertEquals("AMOUNT", amounts.get("type"));
        assertEquals(List.of(100.0, 50.0), ((List<Map<String, Object>>) amounts.get("values")).stream()
                .filter(v -> v.get("v") != null).map(v -> ((Number) v.get("v")).doubleValue()).collect(Collectors.toList()));
        // the header and subject columns size to fit, the narrow amount column keeps its fixed width
        assertEquals(List.of(0), ((Map<String, Object>) args(commands, "autoFitCols", 0)).get("cols"));
        assertEquals(List.of(1), ((Map<String, Object>) args(commands, "autoFitCols", 1)).get("cols"));
        // The sheet freezes row 1, just below the single header row.
        assertEquals(1, ((Map<String, Object>) args(commands, "frozenRowAndCol", 0)).get("row"));
    }

    /** Toolbar and menu: only copy, clear and filter (plus extras, less hidden ones) stay on the right-click menu. */
    @Test
    @SuppressWarnings("unchecked")
    void setsToolbarAndMenuItems() {
        SpreadCommandInvoker invoker = new SpreadCommandInvoker();
        // PASTE is passed as an extra item and FILTER as a hidden one, so filter leaves the
        // default set and paste joins it.
        new InitialToolbarAndRightKeyItemGenerator(List.of(ContextMenuItemsEnum.PASTE), List.of(ContextMenuItemsEnum.FILTER))
                .generatorChain(invoker).execute();
        Map<String, Object> menu = (Map<String, Object>) args(invoker.getCommandList(), "hideContextSubMenuItems", 0);
        List<String> shown = ((List<String[]>) menu.get("show")).stream().map(a -> a[0]).collect(Collectors.toList());
        assertEquals(List.of("copy", "clearContents", "paste"), shown);
        // No item may appear in both the shown and hidden lists.
        assertEquals(false, ((List<String[]>) menu.get("hidden")).stream().anyMatch(a -> shown.contains(a[0])));
        assertEquals(Map.of("toolbar", false, "formulaBar", false), args(invoker.getCommandList(), "setToolbarVisible", 0));
    }
}
