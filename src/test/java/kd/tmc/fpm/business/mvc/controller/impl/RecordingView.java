/*
 * Records what a controller asks the form to do so that a test can read it afterwards; nothing is
 * rendered. It implements both the plan-change view and the report-verify view, so one instance
 * can be handed to a controller in either role, or in both roles at once. Messages, dialogs and
 * updated cells are appended in call order, and the last book passed in is kept. The page cache is
 * built once from the page id, and getCache returns it each time, so values one controller puts
 * there can be read by another controller given the same view.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/** The form's part in the controller tests: a page with its cache that records what it is asked to show. */
class RecordingView implements IPlanChangeManageView, IReportVerifyView {

    /**
     * Each entry carries its kind as a prefix ("success: ", "warn: ", "error: " or "page dims: "
     * with the count), and tests compare the whole list, so both order and prefix matter.
     */
    final List<String> messages = new ArrayList<>();

    final List<Map<String, String>> dialogs = new ArrayList<>();

    final List<Cell> updatedCells = new ArrayList<>();

    /**
     * The same instance is returned on every getReferIndex call, so changes a controller makes to
     * it persist across calls.
     */
    final PlanChangeHeader header = new PlanChangeHeader();

    private final PageCache cache;

    private final String pageId;

    Book book;

    RecordingView(String pageId) {
        this.pageId = pageId;
        this.cache = new PageCache(pageId);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showSuccessMessage(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showWarnMessage(String message) {
        messages.add("warn: " + message);
    }

    @Override
    public void showErrorMessage(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        dialogs.add(customShowParameter);
    }

    @Override
    public IPageCache getCache() {
        return cache;
    }

    @Override
    public PlanChangeHeader getReferIndex() {
        return header;
    }

    @Override
    public void refreshPageDim(List<ReportCalcVal> pageDimValList, boolean reload, ReportTemplate reportTemplate) {
        // Only the number of page dimension values is recorded; the reload flag and the template
        // are ignored.
        messages.add("page dims: " + pageDimValList.size());
    }

    @Override
    public void refreshBook(Book book) {
        this.book = book;
    }

    @Override
    public void updateCell(List<Cell> cells) {
        updatedCells.addAll(cells);
    }
}
