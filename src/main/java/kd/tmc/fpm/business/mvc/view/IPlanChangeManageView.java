/*
 * View of the plan change sheet: its page cache, the reference columns chosen on the page, and the
 * refresh of page dimensions, the whole book or single cells.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IPlanChangeManageView extends IFpmView {

    IPageCache getCache();

    /**
     * The page's control states (which reference data the sheet shows).
     */
    PlanChangeHeader getReferIndex();

    void refreshPageDim(List<ReportCalcVal> pageDimValList, boolean reload, ReportTemplate reportTemplate);

    void refreshBook(Book book);

    void updateCell(List<Cell> cells);
}
