/*
 * Controller of the plan change sheet: open, save, edit cells and rows, release, and the
 * adjusted-available-balance check before an operation.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IPlanChangeManageController {

    void load(Long id, Long reportId, String pageId);

    void load(Long id, Long reportId, List<Long> pageDimS, String pageId);

    void save(PlanChangeRecord planChangeRecord);

    void update(List<Cell> cells);

    void release();

    void copy(List<Cell> cells);

    void deleteRows(AskExecuteEvent event);

    void checkAdjustedAvailableAmt(List<Long> ids, BeforeDoOperationEventArgs args);
}
