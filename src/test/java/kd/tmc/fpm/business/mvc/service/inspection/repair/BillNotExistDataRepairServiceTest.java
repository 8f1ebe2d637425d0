/*
 * Runs the repair service's inspectDataRepair through Launcher.run against the repair.json
 * fixture, then checks its effect with plain SQL on the fpm route. The fixture text is kept in a
 * field so a test can edit it before the run. The five tables the service touches are emptied
 * before and after each test, so rows written by one run do not reach the next.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import launcher.Launcher;

class BillNotExistDataRepairServiceTest {

    /**
     * Launcher.run takes the class by name, then the method name, the fixture JSON and the
     * argument JSON.
     */
    private static final String SERVICE = BillNotExistDataRepairService.class.getName();

    private String data;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        data = IOUtils.toString(getClass().getResourceAsStream("repair.json"), StandardCharsets.UTF_8);
        // Also runs before each test, so the tables start empty even if an earlier run left rows
        // behind.
        clearTables();
    }

    @AfterEach
    void clearTables() {
        for (String table : new String[]{"t_fpm_executeplan", "t_fpm_executeplan_e", "t_fpm_reportdatamain",
                "t_fpm_inspection_log", "t_fpm_inspect_log_record"}) {
            DB.execute(DBRoute.of("fpm"), "delete from " + table);
        }
    }

    /**
     * Reads the first column of every result row as a string, in query order; an empty result
     * gives an empty list.
     */
    private static List<String> column(String sql) {
        return DB.query(DBRoute.of("fpm"), sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    /** Job 100: a live record is flagged deleted and its actual amount is taken back; records of the same
     * bill are flagged too; log entries of both the live and the already deleted record turn repaired. */
    @Test
    void repairsRecordAndGivesAmountBack() throws Exception {
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(SERVICE, "inspectDataRepair", data,
                "{\"system\": {\"id\": 7}, \"inspectionLogId\": 900, \"execRecordIdList\": [11, 12]}");
        assertTrue(result.isSuccess());
        // All three records become 1, including 13, which is not in the argument list but belongs
        // to the same bill.
        assertEquals(List.of("1", "1", "1"), column("select fdeleteflag from t_fpm_executeplan order by fid"));
        assertEquals(List.of("inspect-repair", "inspect-repair"),
                column("select fexecuteinfo from t_fpm_executeplan_e where fid in (11, 13) order by fid"));
        // compareTo is used so the stored scale does not matter; -80 is the real amount after the
        // record's actual amount is taken back.
        assertEquals(0, new BigDecimal("-80").compareTo(new BigDecimal(
                column("select frealamt from t_fpm_reportdatamain where fentryid = 8001").get(0))));
        assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal(
                column("select flockamt from t_fpm_reportdatamain where fentryid = 8001").get(0))));
        assertEquals(List.of("repaired", "repaired"), column("select frepairresult from t_fpm_inspect_log_record"));
    }

    /** A record whose row is missing from the balance table fails the run. */
    @Test
    void missingBalanceRowFails() throws Exception {
        // String.replace rewrites every "id": 8001, in the fixture text, so the record points at a
        // balance row that no longer exists.
        data = data.replace("\"id\": 8001,", "\"id\": 8999,");
        FpmOperateResult<?> result = (FpmOperateResult<?>) Launcher.run(SERVICE, "inspectDataRepair", data,
                "{\"system\": {\"id\": 7}, \"inspectionLogId\": 900, \"execRecordIdList\": [11]}");
        assertFalse(result.isSuccess());
    }
}
