/*
 * Runs the controltrace operation of InspectControlTraceValidator over inspection configs with
 * scopes "2", "1" and an unlisted "9", checking the error count and each error's pk and message.
 * Store is cleared before each test.
 */
package kd.tmc.fpm.business.validate.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class InspectControlTraceValidatorTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Job 12: only bill-scope configs may run the control trace; others are named by scope, an unknown one raw. */
    @Test
    void controlTraceOnlyForBillScope() throws Exception {
        // Scope "2" is the one expected to pass. Scope "1" is named in its message by a scope
        // name, while the unknown "9" is quoted as its raw value.
        String data = "{\"fpm_inspection_config\": ["
                + "{\"id\": 1, \"inspectionscope\": \"2\"},"
                + "{\"id\": 2, \"inspectionscope\": \"1\"},"
                + "{\"id\": 3, \"inspectionscope\": \"9\"}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                InspectControlTraceValidator.class.getName(), "controltrace", data, null);
        // Exactly two errors are expected, so the config with scope "2" must produce none.
        assertEquals(2, errors.size());
        assertEquals(2L, errors.get(0).getPkValue());
        assertEquals("执行失败，当前配置的巡检范围为：“报表巡检”，不支持链路巡检。", errors.get(0).getMessage());
        assertEquals(3L, errors.get(1).getPkValue());
        assertEquals("执行失败，当前配置的巡检范围为：“9”，不支持链路巡检。", errors.get(1).getMessage());
    }
}
