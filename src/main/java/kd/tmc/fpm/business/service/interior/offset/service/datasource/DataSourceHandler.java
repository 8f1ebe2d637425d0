/*
 * Gathers what an internal offset of a summary plan record needs: the record, the offset rules of
 * its system and, per rule, the offset parameter. prepare() says why the offset cannot run, if it
 * cannot.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetMessage;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;

/**
 * 内部抵消数据源
 */
public class DataSourceHandler {

    private final Long sumId;

    private final ISumPlanRepository sumPlanRepository;

    private final IDimensionRepository dimensionRepository;

    private final IReportRepository reportRepository;

    private SumPlanRecord sumPlanRecord;

    private List<InnerCancelRule> innerCancelRules = new ArrayList<>(0);

    public DataSourceHandler(Long sumId, ISumPlanRepository sumPlanRepository, IDimensionRepository dimensionRepository,
                             IReportRepository reportRepository) {
        this.sumId = sumId;
        this.sumPlanRepository = sumPlanRepository;
        this.dimensionRepository = dimensionRepository;
        this.reportRepository = reportRepository;
    }

    /**
     * Loads the record and its system's offset rules; null when the offset can run, else the
     * error to return (no record, or no rule).
     */
    public InternalOffsetMessage prepare() {
        sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumId);
        if (sumPlanRecord == null) {
            return error(ResManager.loadKDString("汇总记录不存在。", "DataSourceHandler_0", "tmc-fpm-business"));
        }
        innerCancelRules = sumPlanRepository.loadInCancelRuleBySystem(sumPlanRecord.getSystemId());
        if (innerCancelRules == null || innerCancelRules.isEmpty()) {
            return error(ResManager.loadKDString("当前体系没有可用的内部抵消规则。", "DataSourceHandler_1", "tmc-fpm-business"));
        }
        return null;
    }

    /**
     * One parameter per offset rule of the system.
     */
    public List<InternalOffsetParam> getInternalOffsetParam() {
        List<InternalOffsetParam> params = new ArrayList<>(innerCancelRules.size());
        for (InnerCancelRule innerCancelRule : innerCancelRules) {
            InternalOffsetParam param = new InternalOffsetParam();
            param.setSumPlanRecordId(sumId);
            param.setInnerCancelRule(innerCancelRule);
            param.setGroupDatas(new ArrayList<>(0));
            params.add(param);
        }
        return params;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    /**
     * Offset rules by id.
     */
    public Map<Long, InnerCancelRule> getOffsetRuleRelationMap() {
        return innerCancelRules.stream().collect(Collectors.toMap(InnerCancelRule::getId, Function.identity(), (a, b) -> a));
    }

    private InternalOffsetMessage error(String errMsg) {
        InternalOffsetMessage message = new InternalOffsetMessage();
        message.setOpResult(FpmOperateResult.error(errMsg));
        return message;
    }
}
