package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import launcher.Launcher;

class ControlParamPostProcessorsTest {

    @BeforeEach
    void load() {
        Store.clear();
        // System 7 controls payment bills on audit (write) and unaudit (release); system 8 has no control time.
        Launcher.load("{\"fpm_executetime\": [{\"id\": 1, \"bodysys\": {\"id\": 7}, \"entryentity\": ["
                + "{\"id\": 11, \"bizbill\": {\"id\": 5, \"number\": \"cas_paybill\"}, \"actupdatetime\": \"audit\", \"releaseacttime\": \"unaudit\"}]}]}");
    }

    private static ControlExecuteParam param(long systemId, long billId, Long subjectId, String amount) {
        ControlExecuteParam param = new ControlExecuteParam();
        param.setSystemId(systemId);
        param.setSubjectId(subjectId);
        param.setActAmount(new BigDecimal(amount));
        BillBizInfo bill = new BillBizInfo();
        bill.setBillId(billId);
        bill.setBillNo("P" + billId);
        bill.setEntityType("cas_paybill");
        param.setBillBizInfo(bill);
        BillMatchRule rule = new BillMatchRule();
        rule.setNumber("MR1");
        param.setMatchRule(rule);
        return param;
    }

    private static ControlContext context(String opName, PlanExecuteOpType opType) {
        ControlContext context = new ControlContext();
        context.setOpName(opName);
        context.setOpCode(opName);
        context.setPlanExecuteOpType(opType);
        FundPlanSystem system = new FundPlanSystem();
        system.setId(7L);
        system.setName("Sys");
        context.addSystem(system);
        return context;
    }

    private static List<Long> bills(List<ControlExecuteParam> params) {
        return params.stream().map(p -> p.getBillBizInfo().getBillId()).collect(Collectors.toList());
    }

    /** Job 117 (control time): only params of systems whose control time names the operation stay. */
    @Test
    void controlTimeKeepsConfiguredOperations() {
        List<ControlExecuteParam> params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(8, 2, 1301L, "10")));
        new ControlTimeCheckProcessor().postProcess(context("audit", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(1L), bills(params));

        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10")));
        new ControlTimeCheckProcessor().postProcess(context("submit", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(), bills(params));
        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10")));
        new ControlTimeCheckProcessor().postProcess(context("unaudit", PlanExecuteOpType.RELEASE), params);
        assertEquals(List.of(1L), bills(params));
        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(8, 2, 1301L, "10")));
        new ControlTimeCheckProcessor().postProcess(context("inspect-repair", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(1L), bills(params));
    }

    /** Job 117 (weak subject): a param without a subject fails, and the failed-param strategy reports it on its bill. */
    @Test
    void paramWithoutSubjectFailsOnItsBill() {
        ControlContext context = context("audit", PlanExecuteOpType.WRITE);
        List<ControlExecuteParam> params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(7, 2, null, "10")));
        context.setControlExecuteParamList(params);
        new WeakSubjectCheckPostProcessorImpl().postProcess(context, params);
        assertEquals(List.of(1L), bills(params));

        ControlResult result = new ControlResult();
        List<String> seen = new ArrayList<>();
        AbstractControlExecuteStrategy inner = new AbstractControlExecuteStrategy(context, result) {
            @Override
            public FpmOperateResult<ControlResult> validate() {
                return null;
            }

            @Override
            public ControlUpdateInfo handleRecord() {
                seen.addAll(bills(controlContext.getControlExecuteParamList()).stream().map(String::valueOf).collect(Collectors.toList()));
                return null;
            }
        };
        new FailedControlExecuteParamProcessControlExecuteStrategy(inner).handleRecord();
        assertEquals(List.of("1"), seen);
        assertEquals(Map.of(2L, List.of("单据“P2”使用体系“Sys”业务取数规则“MR1”匹配不到对应的计划科目。")), result.getBillErrMsgMap());

        // a release does not check subjects
        params = new ArrayList<>(List.of(param(7, 3, null, "10")));
        new WeakSubjectCheckPostProcessorImpl().postProcess(context("unaudit", PlanExecuteOpType.RELEASE), params);
        assertEquals(List.of(3L), bills(params));
    }
}
