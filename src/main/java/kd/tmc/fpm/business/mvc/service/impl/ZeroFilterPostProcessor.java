/*
 * Drops control execute parameters whose actual amount is zero, unless the context's trace info
 * shows an execute record for the current operation type on the same bill and entity type. It then
 * clears every remaining merge key and reruns MatchFieldRelateMergeKeyPostProcessor, so the
 * surviving parameters are regrouped. Delete, release and update operations return before any
 * filtering or regrouping. The list is changed in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 过滤匹配到的金额为0的执行
 *
 */
public class ZeroFilterPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ZeroFilterPostProcessor.class);

    private MatchFieldRelateMergeKeyPostProcessor mergeKeyPostProcessor = new MatchFieldRelateMergeKeyPostProcessor();

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (controlContext.getPlanExecuteOpType().isDelete() || controlContext.getPlanExecuteOpType().isRelease()
                || controlContext.getPlanExecuteOpType().isUpdate()) {
            //如果是执行删除、释放、或者需要修改操作
            return;
        }
        int paramSize = controlExecuteParamList.size();
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            // CommonUtils.getBigDecimalValue normalizes the amount before compareTo, which ignores
            // scale, so 0.00 counts as zero just like 0; a non-zero amount always keeps the
            // parameter.
            if (BigDecimal.ZERO.compareTo(CommonUtils.getBigDecimalValue(controlExecuteParam.getActAmount())) != 0){
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // No trace info for this system and bill ID means there is no earlier execution to
            // match, so the zero-amount parameter is removed.
            List<ControlTraceInfo> controlTraceInfoList = controlContext.getControlTraceInfo(controlExecuteParam.getSystemId(), billBizInfo.getBillId());
            if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                iterator.remove();
                continue;
            }
            // Only the first trace entry is examined; if its bill ID or entity type differs from
            // the parameter's bill, the parameter is removed.
            ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(0);
            if (!Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId())
                    || !Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType())) {
                iterator.remove();
                continue;
            }
            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            // A zero-amount parameter survives only when that trace already holds a record whose
            // execute op type is identical to the current operation type.
            Optional<PlanExecuteRecord> first = executeRecordList.stream().filter(p -> p.getExecuteOpType() == controlContext.getPlanExecuteOpType()).findFirst();
            if (!first.isPresent()) {
                iterator.remove();
            }
        }
        //MergeKey重置,重新进行聚合
        controlExecuteParamList.forEach(i-> i.setMergeKey(null));
        // Regrouping runs on the filtered list only, so removed parameters take no part in it; it
        // runs even when nothing was removed.
        mergeKeyPostProcessor.postProcess(controlContext, controlExecuteParamList);
        if (paramSize > controlExecuteParamList.size()) {
            logger.info("过滤匹配到的金额为0的数据：原长度{}, 校验后长度:{}", paramSize, controlExecuteParamList.size());
        }

    }

    @Override
    public int getOrder() {
        // Fixed order value 25, larger than the 5 returned by WeakSubjectCheckPostProcessorImpl.
        return 25;
    }
}
