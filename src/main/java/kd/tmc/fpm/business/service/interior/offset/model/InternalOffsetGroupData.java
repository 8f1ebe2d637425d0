/*
 * One group of report data that an internal offset rule offsets against each other: the offset
 * details produced for it, and whether the group could be offset (with the reason when not).
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.io.Serializable;
import java.util.List;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;

public class InternalOffsetGroupData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 抵消明细
    private List<InnerCancelDetail> detailList;

    // 是否成功
    private boolean success;

    // 失败原因
    private String errMsg;

    public List<InnerCancelDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<InnerCancelDetail> detailList) {
        this.detailList = detailList;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
