/*
 * Job 22: a named operation runs in background on a batch of records and the task reports the outcome.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import launcher.Launcher;

class ReportAsyncOpTaskTest {

    private static final String REPORTS = "{\"fpm_report\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]}";

    private static Object run(String ids) throws Exception {
        Store.clear();
        return Launcher.run(ReportAsyncOpTask.class.getName(), null, REPORTS,
                "{\"ids\": " + ids + ", \"entityNumber\": \"fpm_report\", \"opKey\": \"delete\"}");
    }

    private static List<Object> left() {
        return Store.all("fpm_report").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void operationRunsOnTheBatch() throws Exception {
        assertEquals(Map.of("progress", 100, "message", "执行完成", "customData", Map.of("success", true)), run("[1, 3]"));
        assertEquals(List.of(2L), left());
    }

    /** The validators bound to the operation run first: submitting an abandoned collection bill fails with their message. */
    @Test
    void boundValidatorsFailTheOperation() throws Exception {
        Store.clear();
        assertEquals(Map.of("success", false, "errorMessages", List.of("IC-3：报批失败，已作废单据不能执行报批操作。")),
                ((Map<?, ?>) Launcher.run(ReportAsyncOpTask.class.getName(), null, "{\"fpm_inoutcollect\": [{\"id\": 3, \"billno\": \"IC-3\","
                        + " \"approvalstatus\": \"notapproval\", \"abandonstatus\": true}]}",
                        "{\"ids\": [3], \"entityNumber\": \"fpm_inoutcollect\", \"opKey\": \"submit\"}")).get("customData"));
    }

    /** With no ids the operation is skipped and the task still ends as a success. */
    @Test
    void emptyBatchEndsWithoutOperation() throws Exception {
        assertEquals(Map.of("progress", 100, "message", "执行完成", "customData", Map.of("success", true)), run("[]"));
        assertEquals(List.of(1L, 2L, 3L), left());
    }
}
