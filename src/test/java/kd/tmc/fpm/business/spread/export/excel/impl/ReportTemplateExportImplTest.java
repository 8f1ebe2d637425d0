/*
 * Checks the Excel import-template export. Reports 800 and 801 from the JSON fixture are exported,
 * and the second item of the result is a URL whose id names a temp-file cache entry. The workbook
 * read from that entry is compared sheet by sheet as text. The rows and file helpers are static
 * and package-visible, so the adjust-forms export test reuses them. An empty report set must give
 * a false flag and a message instead of a file.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.Tuple;
import kd.bos.orm.Store;
import launcher.Launcher;

class ReportTemplateExportImplTest {

    /** The rows of a sheet as "text|text|..." */
    static List<String> rows(Sheet sheet) {
        // Only cells that exist in a row are iterated. Each one is written as its column index,
        // '=' and its toString, so the indices keep the positions visible where cells are missing.
        // For example, Sales in column 0 and the number 100 in column 1 give "0=Sales 1=100.0". An
        // existing but empty cell prints as "1=". Trimming drops the trailing space.
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder text = new StringBuilder();
            for (Cell cell : row) {
                text.append(cell.getColumnIndex()).append('=').append(cell).append(' ');
            }
            rows.add(text.toString().trim());
        }
        return rows;
    }

    /**
     * The text after the first "id=" in the export URL is the temp file's key, which is read back
     * from the "local" area of the common temp-file cache.
     */
    static TempFileCacheDownloadable.Content file(String url) {
        return ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache())
                .get("local", url.substring(url.indexOf("id=") + 3));
    }

    /** Job 110: one sheet per report page, named by report, company and page members, with the report's amounts. */
    @Test
    void exportsImportTemplate() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8));
        // A LinkedHashSet keeps the ids in insertion order, 800 then 801, so they reach the export
        // in a fixed order.
        Tuple<Boolean, String> result = new ReportTemplateExportImpl(new LinkedHashSet<>(List.of("800", "801"))).export();
        assertTrue(result.item1);
        TempFileCacheDownloadable.Content content = file(result.item2);
        assertEquals("Feb_Sys_导入模板.xlsx", content.getFilename());
        try (XSSFWorkbook workbook = new XSSFWorkbook(content.getInputStream())) {
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("1)Report R1_Org one_Jan_CNY", workbook.getSheetName(0));
            assertEquals(List.of("1=Plan", "0=Sales 1=100.0", "0=Rent 1=50.0", "0=Tax 1="), rows(workbook.getSheetAt(0)));
            assertEquals("2)Report R2_Org two_Feb_CNY", workbook.getSheetName(1));
            assertEquals("0=Sales 1=70.0", rows(workbook.getSheetAt(1)).get(1));
            // The label cell of the first data row is locked and its amount cell is unlocked, so
            // under sheet protection only the amounts can be typed in.
            assertTrue(workbook.getSheetAt(0).getRow(1).getCell(0).getCellStyle().getLocked());
            assertFalse(workbook.getSheetAt(0).getRow(1).getCell(1).getCellStyle().getLocked());
        }
    }

    /** With no report there is nothing to export. */
    @Test
    void nothingToExport() {
        // An empty set yields false and the message in item2 instead of a URL.
        Tuple<Boolean, String> result = new ReportTemplateExportImpl(Set.of()).export();
        assertFalse(result.item1);
        assertEquals("导出失败，没有导出的数据。", result.item2);
    }
}
