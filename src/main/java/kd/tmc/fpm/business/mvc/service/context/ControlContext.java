/*
 * Context shared by the steps of one control run: the operation (code, name, plan execute type),
 * the control execute params and the failed ones, the plan systems, match rules and control
 * strategies the steps have loaded, the amount cache, the trace info of bills already executed and
 * the control times of the systems.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public class ControlContext {

    private String opCode;

    private String opName;

    private PlanExecuteOpType planExecuteOpType;

    private boolean checkDetailControl;

    private List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>();

    private final List<ControlExecuteParam> failedControlExecuteParamList = new ArrayList<>();

    private Map<String, ControlExecuteParam> controlExecuteParamMergeMap = new HashMap<>();

    private final Map<Long, FundPlanSystem> systemMap = new LinkedHashMap<>();

    private final Map<Long, BillMatchRule> billMatchRuleMap = new LinkedHashMap<>();

    private final List<ControlStrategy> controlStrategyList = new ArrayList<>();

    private final Map<Long, ControlTime> controlTimeMap = new HashMap<>();

    /**
     * Trace info of executed bills: system id, then bill id.
     */
    private final Map<Long, Map<Long, List<ControlTraceInfo>>> controlTraceInfoMap = new HashMap<>();

    private final ControlAmountCache controlAmountCache = new ControlAmountCache();

    private final ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = new ControlStrategyDetailControlInfo(
            param -> getControlStrategy(param.getSystemId(), param.getReportTypeId(), param.getReportOrgId()));

    private Long currentMinRequestId;

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public boolean isCheckDetailControl() {
        return checkDetailControl;
    }

    public void setCheckDetailControl(boolean checkDetailControl) {
        this.checkDetailControl = checkDetailControl;
    }

    public List<ControlExecuteParam> getControlExecuteParamList() {
        return controlExecuteParamList;
    }

    public void setControlExecuteParamList(List<ControlExecuteParam> controlExecuteParamList) {
        this.controlExecuteParamList = controlExecuteParamList;
    }

    public List<ControlExecuteParam> getFailedControlExecuteParamList() {
        return failedControlExecuteParamList;
    }

    public void addFailedControlExecuteParam(ControlExecuteParam controlExecuteParam) {
        failedControlExecuteParamList.add(controlExecuteParam);
    }

    public Map<String, ControlExecuteParam> getControlExecuteParamMergeMap() {
        return controlExecuteParamMergeMap;
    }

    public void setControlExecuteParamMergeMap(Map<String, ControlExecuteParam> controlExecuteParamMergeMap) {
        this.controlExecuteParamMergeMap = controlExecuteParamMergeMap;
    }

    public void addSystem(FundPlanSystem system) {
        systemMap.put(system.getId(), system);
    }

    public FundPlanSystem getSystem(Long systemId) {
        return systemMap.get(systemId);
    }

    public Collection<FundPlanSystem> getAllFundPlanSystem() {
        return systemMap.values();
    }

    public void addBillMatchRule(List<BillMatchRule> billMatchRules) {
        for (BillMatchRule billMatchRule : billMatchRules) {
            billMatchRuleMap.put(billMatchRule.getId(), billMatchRule);
        }
    }

    public void addControlStrategy(List<ControlStrategy> controlStrategies) {
        controlStrategyList.addAll(controlStrategies);
    }

    /**
     * The enabled strategy of the system that applies to the report type and the report org, or
     * null.
     */
    public ControlStrategy getControlStrategy(Long systemId, Long reportTypeId, Long reportOrgId) {
        for (ControlStrategy controlStrategy : controlStrategyList) {
            if (!Objects.equals(controlStrategy.getSystemId(), systemId) || Boolean.FALSE.equals(controlStrategy.getEnable())) {
                continue;
            }
            boolean typeMatched = controlStrategy.getReportType() != null && controlStrategy.getReportType().stream()
                    .anyMatch(reportType -> Objects.equals(reportType.getReportTypeId(), reportTypeId));
            boolean orgMatched = controlStrategy.getApplyReportOrgs() != null && controlStrategy.getApplyReportOrgs().stream()
                    .anyMatch(applyReportOrg -> Objects.equals(applyReportOrg.getReportOrgId(), reportOrgId));
            if (typeMatched && orgMatched) {
                return controlStrategy;
            }
        }
        return null;
    }

    public ControlStrategyDetailControlInfo getControlStrategyDetailControlInfo() {
        return controlStrategyDetailControlInfo;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public void addControlTime(Long systemId, ControlTime controlTime) {
        controlTimeMap.put(systemId, controlTime);
    }

    public ControlTime getControlTime(Long systemId) {
        return controlTimeMap.get(systemId);
    }

    public void addControlTraceInfo(Long systemId, Long billId, List<ControlTraceInfo> controlTraceInfoList) {
        controlTraceInfoMap.computeIfAbsent(systemId, k -> new HashMap<>()).put(billId, controlTraceInfoList);
    }

    /**
     * Trace info of the bill's earlier executions in the system; empty when there are none.
     */
    public List<ControlTraceInfo> getControlTraceInfo(Long systemId, Long billId) {
        return controlTraceInfoMap.getOrDefault(systemId, Collections.emptyMap()).getOrDefault(billId, Collections.emptyList());
    }

    public Long getCurrentMinRequestId() {
        return currentMinRequestId;
    }

    public void setCurrentMinRequestId(Long currentMinRequestId) {
        this.currentMinRequestId = currentMinRequestId;
    }
}
