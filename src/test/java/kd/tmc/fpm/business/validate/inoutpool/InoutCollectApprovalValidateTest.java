/*
 * Runs the approval operation of InoutCollectApprovalValidate on three in/out collect bills in
 * different approval and abandon states, checking each returned error's pk and message one by one.
 * Store is cleared before each test, so fixtures never mix.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class InoutCollectApprovalValidateTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Job 10: only not-submitted, not abandoned bills may be submitted; an abandoned bill gets one message. */
    @Test
    void submitOnlyNotSubmittedBills() throws Exception {
        // Bill 1 is the only one that is both not submitted and not abandoned, so it passes. Bill
        // 3 is both approved and abandoned.
        String data = "{\"fpm_inoutcollect\": ["
                + "{\"id\": 1, \"billno\": \"IO-1\", \"approvalstatus\": \"notapproval\", \"abandonstatus\": false},"
                + "{\"id\": 2, \"billno\": \"IO-2\", \"approvalstatus\": \"approved\", \"abandonstatus\": false},"
                + "{\"id\": 3, \"billno\": \"IO-3\", \"approvalstatus\": \"approved\", \"abandonstatus\": true}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                InoutCollectApprovalValidate.class.getName(), "approval", data, null);
        // There are two errors, not three, because abandoned bill 3 gets only the abandoned
        // message even though it is also approved.
        assertEquals(2, errors.size());
        // The pk is compared with a Long, so it must come back as a Long and not as an Integer.
        assertEquals(2L, errors.get(0).getPkValue());
        assertEquals("IO-2：报批失败，只有未报批的单据才可以执行报批操作。", errors.get(0).getMessage());
        assertEquals(3L, errors.get(1).getPkValue());
        assertEquals("IO-3：报批失败，已作废单据不能执行报批操作。", errors.get(1).getMessage());
    }
}
