/*
 * Starts a full copy of one business system. It seeds a fresh copy context with the source system
 * id, builds the fixed chain of copy handlers with the system handler at its head, runs the chain
 * and then clears the context.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Collections;

import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.business.task.SystemBackupsTask;

/**
 * 业务系统复制调用方
 */
public class FundSystemCopyExecutor implements BaseDataCopyExecutor {

    /**
     * Source system id. Each constructor sets at most one of a progress task or an app id for the
     * product.
     */
    private Long systemId;
    private SystemBackupsTask task;
    private String appId;

    public FundSystemCopyExecutor(Long systemId){
        this.systemId = systemId;
    }

    public FundSystemCopyExecutor(Long systemId, String appId) {
        this.systemId = systemId;
        this.appId = appId;
    }

    public FundSystemCopyExecutor(Long systemId, SystemBackupsTask task){
        this.systemId = systemId;
        this.task = task;
    }

    @Override
    public void execute() {
        // Must run before any handler is constructed, because each handler captures the context in
        // its field initializer.
        BaseDataCopyContext context = BaseDataCopyContext.create();
        BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
        copyBaseDataInfo.setOldId(systemId);
        // Only the old id is set here; the system handler fills in the new id that later handlers
        // read.
        context.setCopyBDInfoS("fpm_bodysysmanage", Collections.singletonList(copyBaseDataInfo));
        // 调用复制处理器
        FundSystemCopyHandler firstHandler = new FundSystemCopyHandler();
        // Only the head is marked executable and given the task and app id; the other handlers are
        // reached through the links.
        firstHandler.setHeadHandler(true);
        firstHandler.setTask(task);
        firstHandler.setAppId(appId);
        // 按照复制处理器依赖关系顺序，依次链接
        firstHandler.nextHandler(new DimCopyHandler())
                .nextHandler(new DimMemberCopyHandler())
                .nextHandler(new DetailFieldsCopyHandler())
                .nextHandler(new DimAndMemberMapCopyHandler())
                .nextHandler(new TemplateCopyHandler())
                .nextHandler(new MatchRuleCopyHandler())
                .nextHandler(new CheckRuleCopyHandler())
                .nextHandler(new SummaryConfigCopyHandler())
                .nextHandler(new ShrekSyncSysHandler());
        // The ten handlers run in link order, each relying on pairs stored by the ones before it.
        firstHandler.execute();
        // Clearing drops all old/new id pairs collected during the run.
        context.removeAll();
    }

}
