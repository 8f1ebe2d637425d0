/*
 * Runs the enable operation of InspectionConfigEnableValidator on four configs and checks that
 * only a duplicate of an already enabled config is refused. Store is cleared before each test.
 */
package kd.tmc.fpm.business.validate.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class InspectionConfigEnableValidatorTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Job 13: enabling is refused only when an enabled config has the same system, type and scope. */
    @Test
    void enableRefusesDuplicateOfEnabledConfig() throws Exception {
        // C2 is the enabled config. C1 matches it on system 7, type "a" and scope "1", so it is
        // refused. C3 differs in scope and C4 in system, so both pass, and C2 itself yields no
        // message.
        String data = "{\"fpm_inspection_config\": ["
                + "{\"id\": 1, \"number\": \"C1\", \"bodysys\": {\"id\": 7}, \"inspectiontype\": \"a\", \"inspectionscope\": \"1\", \"enable\": \"0\"},"
                + "{\"id\": 2, \"number\": \"C2\", \"bodysys\": {\"id\": 7}, \"inspectiontype\": \"a\", \"inspectionscope\": \"1\", \"enable\": \"1\"},"
                + "{\"id\": 3, \"number\": \"C3\", \"bodysys\": {\"id\": 7}, \"inspectiontype\": \"a\", \"inspectionscope\": \"2\", \"enable\": \"0\"},"
                + "{\"id\": 4, \"number\": \"C4\", \"bodysys\": {\"id\": 8}, \"inspectiontype\": \"a\", \"inspectionscope\": \"1\", \"enable\": \"0\"}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                InspectionConfigEnableValidator.class.getName(), "enable", data, null);
        // A single error shows that the configs differing in system or scope, and the already
        // enabled one, all pass.
        assertEquals(1, errors.size());
        assertEquals(1L, errors.get(0).getPkValue());
        // The message names the config by its number, not by its id.
        assertEquals("编码为“C1”的配置启用失败，系统不允许同时启用多个巡检类型及检查范围一致的配置，请确认。", errors.get(0).getMessage());
    }
}
