/*
 * For inspect-control or occupy operations, this step first removes from the context's parameter
 * list every parameter whose bill id the control result already marks as an error. It then adds an
 * error message to the result for each failed parameter, using that parameter's recorded cause.
 * After that it hands on to the wrapped strategy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.helper.ControlHelper;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 检查控制或占用操作时，移除出错的执行参数，并为失败的执行参数记录失败原因
 */
public class FailedControlExecuteParamProcessControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {
	public FailedControlExecuteParamProcessControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
		super(controlExecuteStrategy);
	}

	@Override
	public ControlUpdateInfo handleRecord() {
		boolean isInspectControl = ControlHelper.isInspectControlByOpCode(controlContext.getOpCode());
		if (isInspectControl || controlContext.getPlanExecuteOpType().isOccupyOp()) {
			List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
			// removeIf changes the context's own list in place, so the wrapped strategy only sees
			// parameters whose bills have no error.
			controlExecuteParamList.removeIf(controlExecuteParam -> controlResult.isError(controlExecuteParam.getBillBizInfo().getBillId()));
			// 失败的参数需要在结果集中新增错误记录
			List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
			failedControlExecuteParamList.forEach(controlExecuteParam -> controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), controlExecuteParam.getFailedCause()));
		}
		return super.handleRecord();
	}
}
