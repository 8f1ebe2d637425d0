/*
 * Job 21: a data repair runs in background: the header picks the repair of execution records whose source bill
 * is gone, and the task reports the outcome.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.Store;
import launcher.Launcher;

class RepairDataTaskTest {

    /** The repair case of job 100: system 7, log 900, records 11 (live) and 12 (deleted) of one bill, plus 13. */
    private static Object repair(String change) throws Exception {
        Store.clear();
        String data = IOUtils.toString(RepairDataTaskTest.class.getResourceAsStream(
                "/kd/tmc/fpm/business/mvc/service/inspection/repair/repair.json"), StandardCharsets.UTF_8);
        return Launcher.run(RepairDataTask.class.getName(), null, data.replace("\"id\": 8001,", change),
                "{\"repairHeader\": \"{\\\"systemId\\\": 7, \\\"inspectionLogId\\\": 900, \\\"execRecordIdList\\\": [11, 12]}\"}");
    }

    private static List<String> column(String sql) {
        return DB.query(DBRoute.of("fpm"), sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void recordsOfTheMissingBillRepaired() throws Exception {
        assertEquals(Map.of("progress", 100, "message", "执行完成", "customData", Map.of("success", true)),
                repair("\"id\": 8001,"));
        assertEquals(List.of("1", "1", "1"), column("select fdeleteflag from t_fpm_executeplan order by fid"));
        assertEquals(List.of("repaired", "repaired"), column("select frepairresult from t_fpm_inspect_log_record"));
        assertEquals(List.of("repaired"), column("select frepairresult from t_fpm_inspection_log"));
    }

    /** A repair that fails (the balance row is gone) ends the task with a failure message, and its rollback undoes
        what it wrote before (record 12's log entry marked repaired). */
    @Test
    void failedRepairReported() throws Exception {
        assertEquals(Map.of("progress", 100, "message", "执行完成", "customData",
                Map.of("success", false, "errorMessage", "执行数据修复失败，请稍后再试或联系管理员。")), repair("\"id\": 8999,"));
        assertEquals(List.of("pending", "pending"), column("select frepairresult from t_fpm_inspect_log_record"));
    }
}
