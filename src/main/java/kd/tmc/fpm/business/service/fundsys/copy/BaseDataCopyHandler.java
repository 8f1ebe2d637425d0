/*
 * Runs a chain of copy steps: each subclass does its work in handler(), handlers are linked
 * through nextHandler(), and execute() on the head walks the chain in order, calling every handler
 * once and reporting progress to an optional task. Every handler reads the shared copy context
 * once, when it is constructed, so the context must exist before any handler is built.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.task.SystemBackupsTask;

/**
 * 基础资料复制处理器基类
 */
public abstract class BaseDataCopyHandler {

    //标识当前处理器是否头结点，只有头结点才可以执行
    private boolean isHeadHandler = false;

    private SystemBackupsTask task;

    private String appId;

    protected BaseDataCopyContext context = BaseDataCopyContext.get();

    private BaseDataCopyHandler nextHandler;

    public abstract void handler();

    public void execute(){
        if(!this.isHeadHandler){
            throw new KDBizException(ResManager.loadKDString("当前复制处理器不可执行。", "BaseDataCopyHandler_0", "tmc-fpm-business", new Object[0]));
        }
        // Progress rises by 10 after each handler and is reported only while it stays below 100.
        // With ten handlers, 10 through 90 are reported and the step after the tenth handler
        // reports nothing.
        int process = 0;
        BaseDataCopyHandler itNextHandler = this;
        while (itNextHandler != null){
            itNextHandler.handler();
            // 每执行完毕一个处理器，将进度加10%
            process += 10;
            //进度未达到100%时更新任务进度
            if (Objects.nonNull(task) && process < 100) {
                task.updatePercent(process);
            }
            itNextHandler = itNextHandler.nextHandler;
        }
    }

    public boolean isHeadHandler() {
        return isHeadHandler;
    }

    public void setHeadHandler(boolean headHandler) {
        isHeadHandler = headHandler;
    }

    public BaseDataCopyHandler getNextHandler() {
        return nextHandler;
    }

    public SystemBackupsTask getTask() {
        return task;
    }

    public void setTask(SystemBackupsTask task) {
        this.task = task;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the argument rather than this, so calls chain to build the list in order. Calling it
     * again replaces any earlier successor.
     */
    public BaseDataCopyHandler nextHandler(BaseDataCopyHandler nextHandler){
        this.nextHandler = nextHandler;
        return nextHandler;
    }
}
