/*
 * Loads the shared data, then loads report 800 through IReportRepository as a Report and drives
 * ReportEntrySaveServiceImpl with rows taken from it. Changes are made on ReportData objects and
 * checked on the stored fpm_report entries maindimentry, detailentry and sourceidentry. The reload
 * before each test gives every test the same starting report. The report-object path runs the data
 * step first and hands its DataSaveResult to the remark and source-id steps.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Writing report entries of R1 (report 800: rows 8001 S1 plan 100, 8002 S2 plan 50; source bill 4444 on 8001).
 */
class ReportEntrySaveServiceImplTest {

    /**
     * JUnit builds a new test instance per test method by default, so each test gets its own
     * service.
     */
    private final ReportEntrySaveServiceImpl service = new ReportEntrySaveServiceImpl();

    /**
     * Set afresh before each test, so rows changed in one test do not carry into another.
     */
    private Report report;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
            Launcher.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        report = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L);
    }

    /**
     * Copied into an ArrayList so a snapshot is compared by list equality, as in
     * assertEquals(List.of(), ...).
     */
    private static List<DynamicObject> rows(String entry) {
        return new ArrayList<>(Store.get("fpm_report", 800L).getDynamicObjectCollection(entry));
    }

    private static DynamicObject mainRow(long id) {
        return rows("maindimentry").stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
    }

    /**
     * Reads rows of the loaded Report object, not of the store; get throws if the id is absent.
     */
    private ReportData row(long id) {
        return report.getReportDataList().stream().filter(r -> r.getId() == id).findFirst().get();
    }

    /** Job 90: new rows get a main and a detail entry with their members; amounts of stored rows are rewritten; source bills are added. */
    @Test
    void saveUpdateAndSourceEntries() {
        // Copying row 8001 keeps its members, which is why the new row 9999 is stored with subject
        // member 1301; only id, plan and sources differ.
        ReportData added = new ReportData(row(8001L));
        added.setId(9999L);
        added.setPlanAmt(new BigDecimal("5"));
        added.setSourceIdList(new ArrayList<>(List.of(77L, 78L)));
        service.saveReportData(new ArrayList<>(List.of(added)), 7L);
        assertEquals(1301L, mainRow(9999L).getLong("subjectmem"));
        assertEquals(0, new BigDecimal("5").compareTo(mainRow(9999L).getBigDecimal("planamt")));
        // Exactly one detail entry points back to the new row through maindimdataid.
        assertEquals(1, rows("detailentry").stream().filter(r -> r.getLong("maindimdataid") == 9999L).count());

        ReportData stored = row(8002L);
        stored.setPlanAmt(new BigDecimal("42"));
        service.updateReportData(new ArrayList<>(List.of(stored)), 7L);
        assertEquals(0, new BigDecimal("42").compareTo(mainRow(8002L).getBigDecimal("planamt")));

        // Each source id of the added row becomes its own sourceidentry row keyed to 9999.
        service.saveSourceIdEntry(new ArrayList<>(List.of(added)));
        assertEquals(List.of(77L, 78L), rows("sourceidentry").stream().filter(r -> r.getLong("rdi_reportdataid") == 9999L)
                .map(r -> r.getLong("sourcedocid")).sorted().collect(Collectors.toList()));
    }

    /** Rows of two reports cannot be added in one call; updating a row that is not stored fails. */
    @Test
    void refusedWrites() {
        ReportData other = new ReportData(row(8001L));
        other.setId(9998L);
        // Moving the copy to report 801 makes the list mix rows of reports 800 and 801.
        other.setReportId(801L);
        assertThrows(KDBizException.class, () -> service.saveReportData(new ArrayList<>(List.of(row(8001L), other)), 7L));
        // Row 9998 was never stored, so the update is refused as well.
        assertThrows(KDBizException.class, () -> service.updateReportData(new ArrayList<>(List.of(other)), 7L));
    }

    /**
     * Job 90 (on the report object): rows left out of the list are removed with their detail and source rows, dirty
     * rows are rewritten, dirty new rows are added.
     */
    @Test
    void saveOrUpdateOnReportObject() {
        DynamicObject reportDy = Store.get("fpm_report", 800L);
        ReportData changed = row(8002L);
        changed.setPlanAmt(new BigDecimal("60"));
        // Only rows marked dirty are written; the copy below is marked too so it counts as a new
        // row to add.
        changed.setDirty(Boolean.TRUE);
        ReportData added = new ReportData(row(8002L));
        added.setId(9997L);
        added.setDirty(Boolean.TRUE);
        List<ReportData> list = new ArrayList<>(List.of(changed, added));
        // Row 8001 is left out of the list, so it is removed together with its detail row and
        // source bill 4444. That leaves no source rows and two detail rows, those of 8002 and
        // 9997.
        DataSaveResult result = service.saveOrUpdateReportData(list, reportDy);
        service.saveOrUpdateRemarkEntry(list, result, reportDy);
        service.saveOrUpdateSourceIdEntry(list, result, reportDy);
        assertEquals(List.of(8002L, 9997L), rows("maindimentry").stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("60").compareTo(mainRow(8002L).getBigDecimal("planamt")));
        assertEquals(List.of(), rows("sourceidentry"));
        assertEquals(2, rows("detailentry").size());
    }
}
