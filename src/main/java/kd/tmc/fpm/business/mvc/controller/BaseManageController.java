/*
 * Base of the form controllers. It runs a form operation (its body, then the success or error
 * hook, then the after hook; an exception becomes an error result) and gives access to the page's
 * cache service and cell data source.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.impl.AbstractFpmFormOperate;
import kd.tmc.fpm.spread.widget.core.Book;

public class BaseManageController {

    private static final Log logger = LogFactory.getLog(BaseManageController.class);

    /**
     * One cache service per page, so what an operation stages is committed once it ends.
     */
    private final Map<String, IFpmPageCacheService> cacheServiceMap = new HashMap<>(2);

    protected <T> void doFormOperate(AbstractFpmFormOperate<T> formOperate) {
        doFormOperateAndReturnResult(formOperate);
    }

    protected <T> FpmOperateResult<T> doFormOperateAndReturnResult(AbstractFpmFormOperate<T> formOperate) {
        FpmOperateResult<T> result;
        try {
            result = formOperate.doOperate();
        } catch (Exception e) {
            logger.error(formOperate.getOption() + " failed", e);
            result = FpmOperateResult.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (result.isSuccess()) {
            formOperate.onOperateSuccess(result);
        } else {
            formOperate.onOperateError(result);
        }
        formOperate.afterDoThings(result);
        cacheServiceMap.values().forEach(IFpmPageCacheService::batchCommit);
        return result;
    }

    protected IFpmPageCacheService getCacheService(String pageId) {
        return cacheServiceMap.computeIfAbsent(pageId, FpmPageCacheService::new);
    }

    protected CellDataSource getCellDataSource(String pageId) {
        return new CellDataSource(getCacheService(pageId));
    }

    /**
     * Stores the book's cells and the layout of the calc model in the page's cell data source, so
     * later requests of the page can read and update them.
     */
    protected void cacheBookCell(Book book, ReportCalcModel calcModel, TemplateType templateType, String pageId, boolean append) {
        CellDataSource cellDataSource = getCellDataSource(pageId);
        cellDataSource.cacheBookCell(book, calcModel, templateType, append);
    }

    /**
     * Drops everything the page keeps in its cache.
     */
    protected void release(String pageId) {
        getCacheService(pageId).removeAll();
        cacheServiceMap.remove(pageId);
    }
}
