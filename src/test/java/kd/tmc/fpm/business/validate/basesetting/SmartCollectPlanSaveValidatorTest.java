/*
 * Drives the save operation of SmartCollectPlanSaveValidator through Launcher, using JSON fixtures
 * of smart collect plans and, optionally, global config rows. Each returned OperateErrorInfo is
 * flattened into a "pk message" string, so a whole result list can be compared in order. Store is
 * cleared on every run, so plans loaded by one test never reach the next.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class SmartCollectPlanSaveValidatorTest {

    /**
     * Plan 1 takes data from the entry entity of the agent-pay source bill and has a synced
     * formula mapping row. It is therefore expected to trip both the agent-pay rule and the
     * watched-field rule.
     */
    private static final String AGENT_PAY_PLAN = "{\"id\": 1, \"sourcebill\": {\"id\": 500, \"number\": \"cas_agentpaybill\"}, \"linkentity\": \"entry\","
            + " \"entry_fieldmapping\": [{\"valtype\": \"calcformula\", \"sync\": true}], \"entry_syncstrategy\": [{\"entry_syncopkey\": \"audit\"}]}";
    /**
     * Plan 2 has one unsynced field row under an audit sync strategy. Plan 3 pairs a synced field
     * row with a formula row that names its syncprop, and it contributes no message to the
     * expected list.
     */
    private static final String OTHER_PLANS = "{\"id\": 2, \"sourcebill\": {\"id\": 501, \"number\": \"cas_paybill\"}, \"linkentity\": \"entry\","
            + " \"entry_fieldmapping\": [{\"valtype\": \"field\", \"sync\": false}], \"entry_syncstrategy\": [{\"entry_syncopkey\": \"audit\"}]},"
            + "{\"id\": 3, \"sourcebill\": {\"id\": 501, \"number\": \"cas_paybill\"}, \"linkentity\": \"entry\","
            + " \"entry_fieldmapping\": [{\"valtype\": \"field\", \"sync\": true}, {\"valtype\": \"calcformula\", \"sync\": true, \"syncprop\": \"amount\"}],"
            + " \"entry_syncstrategy\": [{\"entry_syncopkey\": \"audit\"}]}";
    /**
     * Expected messages carry the pk and a space in front, matching the strings that save()
     * builds.
     */
    private static final String AGENT_PAY = "1 保存失败，基于个人隐私保护的要求，系统不支持从代发处理（cas_agentpaybill）的代发“分录entry”实体取数，请修改取数关联实体。";
    private static final String WATCHED = "1 字段映射单据体第1行保存失败，请配置已开启源单字段值变化监听对应的“监听源单字段”值。";

    @SuppressWarnings("unchecked")
    private static List<String> save(String data) throws Exception {
        // Clearing first means only the JSON passed in is visible to the validator.
        Store.clear();
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                SmartCollectPlanSaveValidator.class.getName(), "save", data, null);
        // Prefixing each message with its pk lets one list equality check both which plan failed
        // and why.
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 5: agent-pay entry source, watched field of formula rows and listening rows; one plan may collect several. */
    @Test
    void saveChecksCollectPlan() throws Exception {
        // Plan 1's two messages come before plan 2's, which shows that the errors follow plan
        // order and that one plan can report several.
        assertEquals(List.of(AGENT_PAY, WATCHED,
                        "2 保存失败，启用数据自动更新监听操作后，请开启需要监听源单字段变化及监听源单字段范围，便于数据同步更新处理。"),
                save("{\"fpm_smartcollectplan\": [" + AGENT_PAY_PLAN + "," + OTHER_PLANS + "]}"));
    }

    /** The global config verifyagentpaybillentry lifts the agent-pay restriction. */
    @Test
    void globalConfigAllowsAgentPayEntry() throws Exception {
        // With verifyagentpaybillentry set to "true", only the watched-field message remains for
        // the same plan 1.
        assertEquals(List.of(WATCHED), save("{\"fpm_smartcollectplan\": [" + AGENT_PAY_PLAN + "],"
                + " \"fpm_globalconfig\": [{\"id\": 9, \"configkey\": \"verifyagentpaybillentry\", \"configvalue\": \"true\"}]}"));
    }
}
