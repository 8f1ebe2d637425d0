package kd.tmc.fpm.business.spread.export.excel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.Tuple;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import launcher.Launcher;

class ReportAdjustFormsExportImplTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        // report 800's template shows the adjust data types (plan before, adjust, after) as columns;
        // change record 950 adjusts Sales by 20, record 951 adjusts nothing
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/adjust.json"), StandardCharsets.UTF_8));
    }

    /** Job 109: an adjusted report page becomes a sheet with the change header (each page dimension but the org under
        its dimension's name) and the amounts before and adjusted. */
    @Test
    void exportsAdjustedPages() throws Exception {
        Tuple<Boolean, String> result = new ReportAdjustFormsExportImpl(List.of(800L), 950L, new PlanChangeHeader()).export();
        assertTrue(result.item1);
        TempFileCacheDownloadable.Content content = ReportTemplateExportImplTest.file(result.item2);
        assertTrue(content.getFilename().startsWith("Jan_Sys_"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(content.getInputStream())) {
            assertEquals(1, workbook.getNumberOfSheets());
            assertEquals("1)Org one_Report R1_Org one_Jan", workbook.getSheetName(0));
            List<String> rows = ReportTemplateExportImplTest.rows(workbook.getSheetAt(0));
            assertTrue(rows.get(0).contains("6=金额单位 7=Period 8=Currency 9=折算币"), rows.get(0));
            assertTrue(rows.get(1).startsWith("0=Sys 1=Org one 2=Jan 3=追加调整"));
            assertEquals(List.of("1=Plan before 2=Adjust", "0=Sales 1=100.0 2=20.0", "0=Rent 1=50.0 2=0.0", "0=Tax 1= 2="),
                    rows.subList(2, 6));
        }
    }

    /** A record whose pages adjust nothing has nothing to export. */
    @Test
    void unadjustedRecordExportsNothing() {
        Tuple<Boolean, String> result = new ReportAdjustFormsExportImpl(List.of(800L), 951L, new PlanChangeHeader()).export();
        assertFalse(result.item1);
        assertEquals("导出失败，没有导出的数据。", result.item2);
    }
}
