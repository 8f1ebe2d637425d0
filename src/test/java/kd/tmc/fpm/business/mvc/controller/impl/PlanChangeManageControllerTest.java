/*
 * Drives PlanChangeManageController through RecordingView for a plan change record that each test
 * creates over reports 800 and 801 from the planchange.json fixture. A test chooses which
 * reference column the header asks for and loads report 800 into a named sheet. It then sends
 * edits, pastes and row deletions, and reads back the cells the controller pushed, the sheet's
 * book, the view's cache and dialogs, and the stored record. The same RecordingView is passed as
 * both constructor arguments. bizService works beside the controller to create, load and save the
 * record directly.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import launcher.Launcher;

/** The plan change sheet driven as its form drives it: columns 1 and 2 are the amount before the adjustment and the adjustment. */
class PlanChangeManageControllerTest {

    /**
     * Key under which the controller keeps its manager in the view's cache; loading puts the
     * manager there and release removes it.
     */
    private static final String MANAGER_CACHE = "adjustbill_reportdata_manager_cache";

    private final PlanChangeBizServiceImpl bizService = new PlanChangeBizServiceImpl();

    /**
     * Id of the change record created before each test, used by every load, save and check.
     */
    private Long recordId;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/planchange.json"), StandardCharsets.UTF_8));
        recordId = bizService.create(new HashSet<>(List.of(800L, 801L))).getData();
    }

    private static Cell cell(int row, int col, String value) {
        Cell cell = new Cell();
        cell.setRow(row);
        cell.setCol(col);
        // The new value and the display value are both set to the text, as a typed entry would
        // carry them.
        cell.setNewValue(value);
        cell.setDisplayValue(value);
        return cell;
    }

    private static List<String> dataCells(Book book, int col) {
        // Null entries and header row 0 are skipped, which leaves one "row=value" entry per data
        // row of the column.
        return book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(c -> c.getRow() > 0 && c.getCol() == col)
                .map(c -> c.getRow() + "=" + c.getValue()).collect(Collectors.toList());
    }

    private static List<String> cells(List<Cell> cells) {
        return cells.stream().map(c -> c.getRow() + "," + c.getCol() + "=" + c.getValue()).collect(Collectors.toList());
    }

    private List<String> storedAdjustments() {
        return Store.get("fpm_reportplan_adjust", recordId).getDynamicObjectCollection("main_entryentity").stream()
                .map(e -> e.getLong("main_originalreportdataid") + "=" + e.getBigDecimal("main_currentadjustamt").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    /** Job 39: the sheet shows the amounts before the adjustment and the adjustments, caches its manager, and release drops it. */
    @Test
    void loadAndRelease() {
        RecordingView view = new RecordingView("sheet");
        // AVAILABLEAMT puts the available amount in column 3.
        view.header.setReferIndexS(List.of(PlanChangeReferIndex.AVAILABLEAMT));
        PlanChangeManageController controller = new PlanChangeManageController(view, view);
        controller.load(recordId, 800L, "sheet");
        assertEquals(List.of("1=100.0", "2=50.0", "3=null"), dataCells(view.book, 1));
        assertEquals(List.of("1=0", "2=0", "3=null"), dataCells(view.book, 2));
        // Rows 1 and 2 have 70 and 45 available, and row 3 holds no value in any of the three
        // columns.
        assertEquals(List.of("1=70.0", "2=45.0", "3=null"), dataCells(view.book, 3));
        assertNotNull(view.getCache().get(MANAGER_CACHE));

        RecordingView other = new RecordingView("sheet2");
        // The overload that takes dimension member ids loads the same report into another sheet,
        // with the same amounts.
        new PlanChangeManageController(other, other).load(recordId, 800L, List.of(1001L, 1101L, 1201L), "sheet2");
        assertEquals(List.of("1=100.0", "2=50.0", "3=null"), dataCells(other.book, 1));

        controller.release();
        assertNull(view.getCache().get(MANAGER_CACHE));
    }

    /** Jobs 40, 41: edits, pastes and row deletions reach the sheet, an adjustment moving the adjusted available balance
        of its row; save stores the adjustments left, which the sheet then shows, and a stored one deleted is stored as 0. */
    @Test
    void editAndSave() {
        RecordingView view = new RecordingView("sheet");
        // ADJUSTEDAVAILABLEAMT makes column 3 the available amount after adjustment, so it moves
        // with every edit.
        view.header.setReferIndexS(List.of(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT));
        PlanChangeManageController controller = new PlanChangeManageController(view, view);
        controller.load(recordId, 800L, "sheet");
        // Only the adjustment is echoed back: row 1's 70 available plus −120 gives −50, and the
        // edit to column 1 produces no cell update.
        controller.update(List.of(cell(1, 2, "-120"), cell(1, 1, "999")));
        assertEquals(List.of("1,2=-120", "1,3=-50.0"), cells(view.updatedCells));
        view.updatedCells.clear();
        // A paste of 5 into row 2 moves its balance from 45 to 50.
        controller.copy(List.of(cell(2, 2, "5")));
        assertEquals(List.of("2,2=5", "2,3=50.0"), cells(view.updatedCells));
        view.updatedCells.clear();
        // The deletion covers row 2 only: its adjustment goes back to 0 and its balance back to
        // 45, while row 1 keeps −120.
        controller.deleteRows(new AskExecuteEvent("deleteRow", List.of(2, 1)));
        assertEquals(List.of("2,2=0", "2,3=45.0"), cells(view.updatedCells));

        // Save is given the record as freshly loaded from the service.
        controller.save(bizService.load(recordId));
        // Only row 1's adjustment, on report data 8001, is stored, and row 2's deleted paste
        // leaves nothing behind.
        assertEquals(List.of("8001=-120"), storedAdjustments());
        assertTrue(view.messages.contains("success: 保存报表成功。"), view.messages.toString());

        RecordingView again = new RecordingView("again");
        PlanChangeManageController againController = new PlanChangeManageController(again, again);
        againController.load(recordId, 800L, "again");
        // A new controller on the saved record shows the stored −120 in row 1's adjustment column.
        assertEquals(List.of("1=-120", "2=0", "3=null"), dataCells(again.book, 2));
        againController.deleteRows(new AskExecuteEvent("deleteRow", List.of(1, 1)));
        againController.save(bizService.load(recordId));
        // Deleting a stored adjustment keeps its entry with 0 instead of dropping it.
        assertEquals(List.of("8001=0"), storedAdjustments());
    }

    /** Job 42: an adjustment leaving the available balance below zero opens the dialog and cancels the operation. */
    @Test
    void checkAdjustedBalanceCancels() {
        PlanChangeRecord record = bizService.load(recordId);
        // An adjustment of −100 is saved on row 8001 without the sheet, and 70 available − 100
        // leaves −30.
        record.getChangeReportList().stream().flatMap(report -> report.getReportDataList().stream()).map(ReportChangeData.class::cast)
                .filter(row -> Long.valueOf(8001L).equals(row.getOriginalReportDataId()))
                .forEach(row -> row.setCurrentAdjustAmt(new BigDecimal("-100")));
        bizService.save(record, FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L),
                FpmServiceFactory.getBizService(IReportRepository.class).loadReport(new HashSet<>(List.of(800L, 801L))));
        RecordingView view = new RecordingView("sheet");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // The check reads the saved records by id and, on finding a negative balance, cancels the
        // operation through the args.
        new PlanChangeManageController(view, view).checkAdjustedAvailableAmt(List.of(recordId), args);
        assertTrue(args.isCancel());
        assertEquals("check_adjusted_available_amt", view.dialogs.get(0).get("verify_type"));
        // The dialog message names the offending row by its dimension member names.
        assertTrue(view.dialogs.get(0).get("notify_msg").contains("Org one/CNY/Jan/Sales"));

        BeforeDoOperationEventArgs none = new BeforeDoOperationEventArgs();
        // With no record ids there is nothing to check, so the operation is not cancelled.
        new PlanChangeManageController(view, view).checkAdjustedAvailableAmt(List.of(), none);
        assertFalse(none.isCancel());
    }
}
