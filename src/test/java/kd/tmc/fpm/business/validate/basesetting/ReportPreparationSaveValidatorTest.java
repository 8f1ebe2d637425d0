/*
 * Runs the save validator over six report preparation bills in one call and compares its errors,
 * rendered as primary key and message, with the expected list. Bills 1 and 2 exercise the
 * stop-time rule, and bills 3 to 6 exercise the fixed-frequency windows. Bills 2 and 6 must
 * produce no error. Each failing bill expects a single message, so a bill that breaks several
 * rules reports only the first one reached.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class ReportPreparationSaveValidatorTest {

    @BeforeEach
    void clear() {
        // Each test starts from an empty store, so bills loaded by Launcher.run elsewhere cannot
        // leak in.
        Store.clear();
    }

    /** Job 3: stop times and fixed-frequency windows; each fixed-frequency bill stops at its first failing rule. */
    @Test
    void saveChecksTiming() throws Exception {
        // Bill 1 has a control-level stop of 7 after a default of 5, so it fails. Bill 2 has 7 and
        // 7 and passes, so equal times are allowed. Bill 3 starts in the current month but ends
        // last month. Bill 4 stays in last month but ends on day 5 before starting on day 20. Bill
        // 5 has a control-level stop of 10 after a fixed end time of 8 and fails. Bill 6 carries
        // the same times with a window from last month to the current month and is expected to
        // pass.
        String data = "{\"fpm_reportpreparation\": ["
                + "{\"id\": 1, \"fixedfrequency\": false, \"defaultstopreptime\": 5, \"contrlevelstopreptime\": 7},"
                + "{\"id\": 2, \"fixedfrequency\": false, \"defaultstopreptime\": 7, \"contrlevelstopreptime\": 7},"
                + "{\"id\": 3, \"fixedfrequency\": true, \"fixedfrequencystarttype\": \"current_month\", \"fixedfrequencyendtype\": \"last_month\"},"
                + "{\"id\": 4, \"fixedfrequency\": true, \"fixedfrequencystarttype\": \"last_month\", \"fixedfrequencyendtype\": \"last_month\","
                + " \"fixedfrequencystartdate\": \"20\", \"fixedfrequencyenddate\": \"5\"},"
                + "{\"id\": 5, \"fixedfrequency\": true, \"fixedfrequencystarttype\": \"current_month\", \"fixedfrequencyendtype\": \"current_month\","
                + " \"fixedfrequencystartdate\": \"2\", \"fixedfrequencyenddate\": \"5\", \"isaccreportsubdefine\": true,"
                + " \"contrlevelstopreptime\": 10, \"fixedfrequencyendtime\": 8},"
                + "{\"id\": 6, \"fixedfrequency\": true, \"fixedfrequencystarttype\": \"last_month\", \"fixedfrequencyendtype\": \"current_month\","
                + " \"fixedfrequencystartdate\": \"20\", \"fixedfrequencyenddate\": \"5\", \"isaccreportsubdefine\": true,"
                + " \"contrlevelstopreptime\": 10, \"fixedfrequencyendtime\": 8}]}";
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                ReportPreparationSaveValidator.class.getName(), "save", data, null);
        assertEquals(List.of(
                "1 受控层级停报时间应小于等于默认停报时间。",
                "3 期间填报开始月为当月，期间填报结束月不允许为上月，请修改。",
                "4 固定填报“结束时间”应晚于或等于固定填报“开始日期”，请修改。",
                "5 受控层级停报时间应小于等于固定填报结束时间，请修改。"),
                errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList()));
    }
}
