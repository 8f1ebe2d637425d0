/*
 * Context shared by the steps of one control run: the operation (code, name, plan execute type),
 * the control execute params and the failed ones, the plan systems, match rules and control
 * strategies the steps have loaded and the amount cache. The control times of a system
 * (fpm_executetime) and the trace of a bill's earlier executions (its undeleted fpm_executeplan
 * records) are read on first request and kept for the run.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Holds the state that one control run passes between its steps. Setters and add methods fill it,
 * and getters hand out the live collections rather than copies, so a change made by one step is
 * seen by the next. Control times and trace info go to the database only on the first request for
 * a key, and even empty results are cached. Strategies must be added before getControlStrategy or
 * the detail control info is consulted, because both search only the strategies added so far.
 */
public class ControlContext {

    private String opCode;

    private String opName;

    private PlanExecuteOpType planExecuteOpType;

    private boolean checkDetailControl;

    /**
     * The setter can replace this list as a whole, unlike the failed list, which is final and only
     * appended to.
     */
    private List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>();

    private final List<ControlExecuteParam> failedControlExecuteParamList = new ArrayList<>();

    private Map<String, ControlExecuteParam> controlExecuteParamMergeMap = new HashMap<>();

    /**
     * Insertion-ordered, so getAllFundPlanSystem returns systems in the order they were added.
     * Adding a system whose id is already present replaces it but keeps its first position.
     */
    private final Map<Long, FundPlanSystem> systemMap = new LinkedHashMap<>();

    /**
     * Keyed by rule id, so a later rule with the same id replaces the earlier one.
     */
    private final Map<Long, BillMatchRule> billMatchRuleMap = new LinkedHashMap<>();

    /**
     * Kept as a list, so duplicates stay, and getControlStrategy returns the first match in the
     * order the strategies were added.
     */
    private final List<ControlStrategy> controlStrategyList = new ArrayList<>();

    /**
     * May hold null values: a system without a control time row is stored as null so it is not
     * queried again.
     */
    private final Map<Long, ControlTime> controlTimeMap = new HashMap<>();

    /**
     * Trace info of executed bills: system id, then bill id.
     */
    private final Map<Long, Map<Long, List<ControlTraceInfo>>> controlTraceInfoMap = new HashMap<>();

    private final ControlAmountCache controlAmountCache = new ControlAmountCache();

    /**
     * The lambda calls getControlStrategy each time the info asks, so it sees strategies added
     * after construction.
     */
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
            // Strategies of other systems are skipped. Only an explicit FALSE disables a strategy,
            // so a null enable flag counts as enabled.
            if (!Objects.equals(controlStrategy.getSystemId(), systemId) || Boolean.FALSE.equals(controlStrategy.getEnable())) {
                continue;
            }
            // A null report type or org list never matches. Example: a strategy with report types
            // [5, 7] and orgs [12] matches (type 7, org 12) but not (type 7, org 13).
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

    /**
     * The control actions set for the system's business bills; null when the system has none.
     */
    public ControlTime getControlTime(Long systemId) {
        // containsKey is used rather than a null check, so a null result is cached too. A second
        // call for a system with no config returns null without a query.
        if (!controlTimeMap.containsKey(systemId)) {
            controlTimeMap.put(systemId, loadControlTime(systemId));
        }
        return controlTimeMap.get(systemId);
    }

    private static ControlTime loadControlTime(Long systemId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("fpm_executetime", "*", new QFilter("bodysys", "=", systemId).toArray());
        if (rows.length == 0) {
            return null;
        }
        List<ControlActTime> actTimes = new ArrayList<>();
        // Only the first loaded row is read, and entry rows of any further row for the same system
        // are ignored.
        for (DynamicObject entry : rows[0].getDynamicObjectCollection("entryentity")) {
            ControlActTime actTime = new ControlActTime();
            Object bizBill = entry.get("bizbill");
            // The bill field may come back as a referenced object, whose number is used, or as a
            // plain string.
            actTime.setBizBill(bizBill instanceof DynamicObject ? ((DynamicObject) bizBill).getString("number") : (String) bizBill);
            actTime.setReleaseActTime(entry.getString("releaseacttime"));
            actTime.setActUpdateTime(entry.getString("actupdatetime"));
            actTime.setFactBackAmtField(entry.getString("factbackamtfield"));
            actTime.setAclUpdateAmtField(entry.getString("aclupdateamtfield"));
            actTimes.add(actTime);
        }
        ControlTime controlTime = new ControlTime();
        controlTime.setControlActTimeList(actTimes);
        return controlTime;
    }

    /**
     * Trace info of the bill's earlier executions in the system (its undeleted execute records);
     * empty when there are none.
     */
    public List<ControlTraceInfo> getControlTraceInfo(Long systemId, Long billId) {
        // The loader never returns null, so computeIfAbsent stores every result, including the
        // empty list. Each system and bill pair is queried at most once per context.
        return controlTraceInfoMap.computeIfAbsent(systemId, k -> new HashMap<>())
                .computeIfAbsent(billId, k -> loadControlTraceInfo(systemId, billId));
    }

    private static List<ControlTraceInfo> loadControlTraceInfo(Long systemId, Long billId) {
        QFilter filter = new QFilter("bodysys", "=", systemId).and(new QFilter("bizbillid", "=", billId))
                .and(new QFilter("deleteflag", "!=", Boolean.TRUE));
        DynamicObject[] rows = BusinessDataServiceHelper.load("fpm_executeplan", "*", filter.toArray());
        if (rows.length == 0) {
            return Collections.emptyList();
        }
        // All execute records of the bill go into one trace info, so the returned list holds at
        // most one element.
        List<PlanExecuteRecord> records = PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(rows));
        ControlTraceInfo traceInfo = new ControlTraceInfo();
        traceInfo.setBillId(billId);
        // The entity type is read from the first row only and kept as its primary key in string
        // form. It is null when that row has no bill type.
        DynamicObject entityType = rows[0].getDynamicObject("billbizetype");
        traceInfo.setEntityType(entityType == null ? null : String.valueOf(entityType.getPkValue()));
        traceInfo.setExecuteRecordList(records);
        // Both return paths give immutable lists, so callers must not add to the list they get.
        return Collections.singletonList(traceInfo);
    }

    public Long getCurrentMinRequestId() {
        return currentMinRequestId;
    }

    public void setCurrentMinRequestId(Long currentMinRequestId) {
        this.currentMinRequestId = currentMinRequestId;
    }
}
