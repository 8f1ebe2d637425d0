/*
 * Why the preparation of an internal offset stopped: the result to hand back to the caller.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.io.Serializable;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public class InternalOffsetMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    // 返回结果
    private FpmOperateResult<SumPlanRecord> opResult;

    public FpmOperateResult<SumPlanRecord> getOpResult() {
        return opResult;
    }

    public void setOpResult(FpmOperateResult<SumPlanRecord> opResult) {
        this.opResult = opResult;
    }
}
