/*
 * Reads fpm_collectlog records created strictly before a given time, either counting them or
 * loading up to a limit of them as CollectLog models. Both methods build the same createtime
 * filter, so the count and the loaded rows describe the same set. convert copies only the id, bill
 * number and create time.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.property.GatherLoggerProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class CollectLogQueryServiceImpl implements CollectLogQueryService {
    @Override
    public int countCollectLogsByEndTime(Date endTime) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        // The filter uses a strict less-than, so a log created exactly at endTime is neither
        // counted nor loaded.
        return FpmDataServiceHelper.count("fpm_collectlog", new QFilter[]{new QFilter("createtime", "<", endTime)});
    }

    @Override
    public List<CollectLog> queryCollectLogsByEndTime(Date endTime, Integer limit) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        FpmAssertUtil.isNotNull(limit, "limit is null");
        // limit caps how many rows are loaded, and only the header properties named by
        // GatherLoggerProp.HEAD_PROP are read.
        DynamicObject[] collectLogIds = BusinessDataServiceHelper.load("fpm_collectlog",
                GatherLoggerProp.HEAD_PROP,
                new QFilter[]{new QFilter("createtime", "<", endTime)},
                "",
                limit.intValue());
        // A null or empty load result yields a new empty list, so callers never receive null.
        if (collectLogIds == null || collectLogIds.length == 0) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(collectLogIds).map(this::convert).collect(Collectors.toList());
    }

    public CollectLog convert(DynamicObject dynamicObject) {
        CollectLog collectLog = new CollectLog();
        // The cast assumes the primary key is a Long; any other key type throws
        // ClassCastException.
        collectLog.setId((Long) dynamicObject.getPkValue());
        collectLog.setBillNo(dynamicObject.getString("billno"));
        collectLog.setCreateTime(dynamicObject.getDate("createtime"));
        return collectLog;
    }
}
