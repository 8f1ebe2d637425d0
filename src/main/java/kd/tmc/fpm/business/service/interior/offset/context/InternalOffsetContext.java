/*
 * Runs the internal offset: per rule, the offset details of its successful groups become one
 * offset record of the summary plan record; rules with no details give no record.
 */
package kd.tmc.fpm.business.service.interior.offset.context;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;

/**
 * 内部抵消执行
 */
public class InternalOffsetContext {

    public List<InnerCancelRecord> calling(List<InternalOffsetParam> internalOffsetParams) {
        List<InnerCancelRecord> records = new ArrayList<>(internalOffsetParams.size());
        for (InternalOffsetParam param : internalOffsetParams) {
            List<InnerCancelDetail> details = param.getGroupDatas().stream()
                    .filter(InternalOffsetGroupData::isSuccess)
                    .filter(group -> group.getDetailList() != null)
                    .flatMap(group -> group.getDetailList().stream())
                    .collect(Collectors.toList());
            if (details.isEmpty()) {
                continue;
            }
            InnerCancelRecord record = new InnerCancelRecord();
            record.setSumPlanRecordId(param.getSumPlanRecordId());
            record.setCancelDetailList(details);
            records.add(record);
        }
        return records;
    }
}
