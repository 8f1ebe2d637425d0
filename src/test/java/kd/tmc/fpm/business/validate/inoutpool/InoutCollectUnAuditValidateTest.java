/*
 * Runs the unaudit operation of InoutCollectUnAuditValidate over bills covering all four
 * combinations of approved and abandoned. It checks the pks of the errors in order and the text of
 * the first and last errors. Store is cleared before each test.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class InoutCollectUnAuditValidateTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Job 11: approved and abandoned bills cannot be un-audited; each condition adds its own message. */
    @Test
    void unAuditBlocksApprovedAndAbandonedBills() throws Exception {
        // Bill 1 is neither approved nor abandoned, bill 2 is only approved, bill 3 is both, and
        // bill 4 is only abandoned.
        String data = "{\"fpm_inoutcollect\": ["
                + "{\"id\": 1, \"billno\": \"IO-1\", \"approvalstatus\": \"notapproval\", \"abandonstatus\": false},"
                + "{\"id\": 2, \"billno\": \"IO-2\", \"approvalstatus\": \"approved\", \"abandonstatus\": false},"
                + "{\"id\": 3, \"billno\": \"IO-3\", \"approvalstatus\": \"approved\", \"abandonstatus\": true},"
                + "{\"id\": 4, \"billno\": \"IO-4\", \"approvalstatus\": \"notapproval\", \"abandonstatus\": true}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                InoutCollectUnAuditValidate.class.getName(), "unaudit", data, null);
        // Pk 3 appears twice because each blocking condition adds its own message, with no merging
        // per bill. Errors follow bill order.
        assertEquals(List.of(2L, 3L, 3L, 4L), errors.stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toList()));
        // Index 0 is bill 2, blocked for being approved.
        assertEquals("IO-2：操作失败，已报批的单据不支持进行反审核处理。", errors.get(0).getMessage());
        // Index 3 is bill 4, blocked for being abandoned. The two messages for bill 3 at indexes 1
        // and 2 are checked only by pk.
        assertEquals("IO-4：操作失败，已废弃的单据不支持反审核处理。", errors.get(3).getMessage());
    }
}
