/*
 * Starts a report calculation in the background, keyed by a business id (a report or summary
 * record id). The only calculation is "updateBeginEndSubjectRealAmount" (opening and closing
 * actual amounts), run by the registered ReportCalculateAsyncService when there is one.
 */
package kd.tmc.fpm.business.helper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class FpmAsyncCalculateHelper {

    private static final Log logger = LogFactory.getLog(FpmAsyncCalculateHelper.class);

    /**
     * The param map carries "reportIds" (a set of report ids) and "system" (the FundPlanSystem).
     * Without a registered calculation service, or for an unknown method, the request is only
     * logged. Failures of the background run are logged, never thrown to the caller.
     */
    @SuppressWarnings("unchecked")
    public static void asyncCalculate(String bizKey, String method, Map<String, Object> param) {
        ReportCalculateAsyncService calculateService = FpmServiceFactory.getBizService(ReportCalculateAsyncService.class);
        if (calculateService == null || !"updateBeginEndSubjectRealAmount".equals(method)) {
            logger.info("异步计算未执行，无计算服务：{}，{}", bizKey, method);
            return;
        }
        Set<Long> reportIds = (Set<Long>) param.get("reportIds");
        FundPlanSystem system = (FundPlanSystem) param.get("system");
        CompletableFuture.runAsync(() -> {
            try {
                calculateService.updateBeginEndSubjectRealAmount(bizKey, reportIds, null, system);
            } catch (Exception e) {
                logger.error("异步计算失败：" + bizKey, e);
            }
        });
    }
}
