package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * description: 追踪管控
 */
public interface IControlTraceService {
    /**
     * 查询业务单据预算执行ID
     * @param bizInfo 业务信息
     * @param bizId 业务单据ID
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo bizInfo, Long bizId);

    /**
     * 查询业务单据预算执行ID
     * @param bizInfo 业务信息
     * @param bizId 业务单据ID
     * @param executeRecordFilter 执行记录过滤条件
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo bizInfo, Long bizId, Predicate<PlanExecuteRecord> executeRecordFilter);

    /**
     * 获取执行记录预算调整ID
     * @param bizInfo 业务信息
     */
    ControlTraceIdInfo getControlTraceIds(List<BillBizInfo> bizInfo);
}
