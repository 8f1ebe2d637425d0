/*
 * Reads the control request update records (fpm_ctrlrequestupdate): the highest request id
 * consumed so far.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;

public class ControlRequestUpdateInfoRepository implements IControlRequestUpdateInfoRepository {

    @Override
    public Long getCurrentInitMinRequestId() {
        long max = 0L;
        for (DynamicObject row : QueryServiceHelper.query("fpm_ctrlrequestupdate", "requestid", null)) {
            max = Math.max(max, row.getLong("requestid"));
        }
        return max;
    }
}
