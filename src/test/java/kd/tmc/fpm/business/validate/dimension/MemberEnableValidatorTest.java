/*
 * Checks the enable operation of MemberEnableValidator on a batch of period members whose parents
 * are either stored fpm_dimmember rows or other members of the same batch. The same data is then
 * rerun as Org members to show that the checks apply to periods only.
 */
package kd.tmc.fpm.business.validate.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class MemberEnableValidatorTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Job 7: a period member needs an enabled parent (or one passing earlier in the batch, parents first)
        and an end date not yet past; a failed member fails its children too. Other dimensions pass. */
    @Test
    void enablePeriodMembersParentsFirst() throws Exception {
        // Member 43 is listed before its parent 42 yet is expected to pass, and 42 passes through
        // its enabled stored parent 41. Member 44's parent 40 is disabled, member 46 ended in
        // 2000, and member 47 fails only because its parent 46 failed.
        String data = "{\"fpm_member\": ["
                + "{\"id\": 43, \"dimtype\": \"Period\", \"level\": 3, \"parent\": {\"id\": 42}, \"enddate\": \"2999-12-31\"},"
                + "{\"id\": 42, \"dimtype\": \"Period\", \"level\": 2, \"parent\": {\"id\": 41}, \"enddate\": \"2999-12-31\"},"
                + "{\"id\": 44, \"dimtype\": \"Period\", \"level\": 2, \"parent\": {\"id\": 40}, \"enddate\": \"2999-12-31\"},"
                + "{\"id\": 46, \"dimtype\": \"Period\", \"level\": 2, \"parent\": {\"id\": 41}, \"enddate\": \"2000-01-31\"},"
                + "{\"id\": 47, \"dimtype\": \"Period\", \"level\": 3, \"parent\": {\"id\": 46}, \"enddate\": \"2999-12-31\"}],"
                + "\"fpm_dimmember\": [{\"id\": 41, \"enable\": true}, {\"id\": 40, \"enable\": false}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(MemberEnableValidator.class.getName(), "enable", data, null);
        // The same parent message serves both 44, whose stored parent is disabled, and 47, whose
        // in-batch parent was refused.
        String parent = "启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。";
        assertEquals(List.of("44 " + parent, "46 启用失败，期间“结束日期”早于系统当前日时，暂不支持操作“启用”。", "47 " + parent),
                errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList()));

        // Clearing again keeps the Period rows loaded by the first run out of the Org run.
        Store.clear();
        // The replace changes every Period dimtype to Org, and the validator is then expected to
        // return an empty list.
        assertEquals(List.of(), Launcher.run(MemberEnableValidator.class.getName(), "enable",
                data.replace("Period", "Org"), null));
    }
}
