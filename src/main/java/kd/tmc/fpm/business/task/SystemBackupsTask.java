/*
 * Runs a scheduled backup of one plan system by executing the "sys_copy_op" operation on
 * "fpm_bodysysmanage" for the given system id. execute reads the page id and system id from the
 * task parameters, binds the page's current view and a page cache, and stores them in fields.
 * doExecute then uses the view's app id as an operation variable. It reports progress at 0, sends
 * a result map with a success flag and error messages as custom data, and finally reports 100.
 * Operation validation errors and thrown exceptions both become error messages in that map, so the
 * task itself does not fail.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>体系备份任务类</p>
 */
public class SystemBackupsTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SystemBackupsTask.class);

    /**
     * 页面视图
     */
    private IFormView formView;

    /**
     * 页面缓存
     */
    private IPageCache pageCache;

    /**
     * A null parameter map ends the task with no progress or result feedback. The values are cast
     * directly, so "systemId" must be stored as a Long and "pageId" as a String.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (map == null) {
            return;
        }
        String pageId = (String) map.get("pageId");
        Long systemId = (Long) map.get("systemId");

        // 获取最新缓存
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        // The new page cache is registered as the view's IPageCache service, so later lookups of
        // that service on this view get this instance.
        view.addService(IPageCache.class, pageCache);
        // The fields must be set before doExecute, because it reads the app id from formView's
        // show parameter.
        this.formView = view;
        this.pageCache = pageCache;
        doExecute(systemId);
    }

    /**
     * 执行
     * @param systemId 体系ID
     */
    private void doExecute(Long systemId) {
        // The map starts as success true and is switched to false on any failure; "errorMessage"
        // is only added on failure, as a list of strings.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success", true);
        try {
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。", "SystemBackupsTask_0", "tmc-fpm-business", new Object [] {}), null);

            OperateOption option = OperateOption.create();
            option.setVariableValue("appid", formView.getFormShowParameter().getAppId());
            // The operation runs on a one-element id array, so validation errors all concern this
            // single system.
            OperationResult execOperateResult = OperationServiceHelper.executeOperate("sys_copy_op", "fpm_bodysysmanage",
                    new Object[]{systemId}, option);

            if(!execOperateResult.isSuccess()) {
                returnDataMap.put("success", false);
                ValidateResultCollection tValidateResult = execOperateResult.getValidateResult();
                List<String> errorMsgList = new ArrayList<>(10);
                tValidateResult.getValidateErrors().stream()
                                .map(AbstractOperationResult::getAllErrorInfo)
                                .flatMap(Collection::stream)
                                .forEach(operateErrorInfo -> {
                                    // A message such as "Name: is required" splits on the colon
                                    // and becomes "【Name】is required"; a message with no colon is
                                    // kept as it is.
                                    String[] errMsg = operateErrorInfo.getMessage().split(":", 2);
                                    if(errMsg.length > 1) {
                                        errorMsgList.add(String.format(ResManager.loadKDString("【%1$s】%2$s",
                                                "DimensionManagerList_28","tmc-fpm-formplugin", new Object [] {}), errMsg[0], errMsg[1].trim()));
                                    } else {
                                        errorMsgList.add(operateErrorInfo.getMessage());
                                    }
                                });
                returnDataMap.put("errorMessage", errorMsgList);
            }

        } catch (Exception e) {
            logger.error("导入失败 ", e);
            returnDataMap.put("success", false);
            String errMsg = EmptyUtil.isEmpty(e.getMessage()) ? ResManager.loadKDString("体系备份失败，请稍后再试或联系管理员。", "SystemBackupsTask_1", "tmc-fpm-business", new Object [] {}) : e.getMessage();
            returnDataMap.put("errorMessage", Collections.singletonList(errMsg));

        }

        // The result data is sent before the final 100 progress, so the receiver gets the success
        // flag and errors before completion is reported.
        feedbackCustomdata(returnDataMap);

        updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business", new Object [] {}), null);
    }

    /**
     * 更新执行进度条
     * @param process 进度
     * @param message 文本信息
     * @param customData 自定义数据
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // A null or empty message sends a bare progress value; otherwise the message and custom
        // data go with it.
        if (EmptyUtil.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        }else {
            feedbackProgress(process);
        }
    }

    /**
     * 更新执行进度条
     * @param process 进度
     */
    public void updatePercent(int process) {
        updatePercent(process, null, null);
    }

}
