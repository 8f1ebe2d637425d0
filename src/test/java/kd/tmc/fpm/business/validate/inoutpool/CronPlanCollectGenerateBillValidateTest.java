/*
 * Tests the generate operation of CronPlanCollectGenerateBillValidate, which reads its day range
 * and template ids from OperateOption variables given as JSON, over one enabled and one disabled
 * template bill. Errors are flattened to "pk message" strings. One test calls run() directly so
 * the option it passes can afterwards be inspected for the template ids the validator writes back.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class CronPlanCollectGenerateBillValidateTest {

    /**
     * Bill 11 is enabled and bill 12 is disabled; the expected results build on this pair.
     */
    private static final String DATA = "{\"fpm_cronplanmaintain\": ["
            + "{\"id\": 11, \"billno\": \"GD-1\", \"enable\": true},"
            + "{\"id\": 12, \"billno\": \"GD-2\", \"enable\": false}]}";

    @SuppressWarnings("unchecked")
    private static List<String> messages(String options) throws Exception {
        // Store is cleared on every call because this class has no per-test reset.
        Store.clear();
        // Passing null for options sets no variables at all.
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(
                CronPlanCollectGenerateBillValidate.class.getName(), "generate", DATA, options);
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 9: without template ids, the enabled bills become the templates (written back to the option). */
    @Test
    void enabledBillsBecomeTheTemplates() throws Exception {
        // With no template id given, only the disabled bill 12 is reported.
        assertEquals(List.of("12 模板:GD-2不可用"), messages("{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"30\"}"));

        // The option is created here, rather than inside Launcher, so it can be read after the
        // run.
        OperateOption option = OperateOption.create();
        option.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", "30");
        // Loading fills Store, and Store.all then hands the same loaded bills to run().
        Launcher.load(DATA);
        new CronPlanCollectGenerateBillValidate().run("generate", Store.all("fpm_cronplanmaintain").toArray(new DynamicObject[0]), option);
        // Only the enabled bill's id is written back, so bill 12 is left out.
        assertEquals("11", option.getVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID"));
    }

    /** A disabled bill whose id is part of an enabled bill's id is still rejected. */
    @Test
    void disabledBillWithIdInsideAnotherIdIsRejected() throws Exception {
        // This test builds its own data, so it clears Store itself.
        Store.clear();
        // Id 11 appears as text inside 112. Because 11 is still expected to be rejected, a
        // substring match against the enabled ids would fail this test.
        @SuppressWarnings("unchecked")
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(CronPlanCollectGenerateBillValidate.class.getName(), "generate",
                "{\"fpm_cronplanmaintain\": [{\"id\": 11, \"billno\": \"GD-1\", \"enable\": false}, {\"id\": 112, \"billno\": \"GD-3\", \"enable\": true}]}",
                "{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"30\"}");
        assertEquals(List.of("11 模板:GD-1不可用"), errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList()));
    }

    /** The day range must be a whole number 1..998; given template ids are only checked for their format. */
    @Test
    void optionVariablesAreChecked() throws Exception {
        // The missing-range message is given once per bill, and here no template message follows
        // it.
        assertEquals(List.of("11 传入生成固定收支的日期范围不能为空。", "12 传入生成固定收支的日期范围不能为空。"), messages(null));
        // The value "7d" is not a whole number, so each bill gets the integer message.
        assertEquals(List.of("11 传入生成固定收支的日期范围应为整数。", "12 传入生成固定收支的日期范围应为整数。"),
                messages("{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"7d\"}"));
        // out of range does not stop the template check
        assertEquals(List.of("11 传入生成固定收支的日期范围应为（0，999）整数。", "12 传入生成固定收支的日期范围应为（0，999）整数。",
                "12 模板:GD-2不可用"), messages("{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"999\"}"));
        // The value 1 is the lowest accepted day count. Because template ids are given, the
        // disabled bill 12 is not reported, since those ids are only checked for their format.
        assertEquals(List.of(), messages("{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"1\", \"GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID\": \"11,12\"}"));
        // The "x" in the id list breaks the comma-separated integer format, and the message is
        // repeated for each bill.
        assertEquals(List.of("11 传入生成固定收支的模板id必须为以逗号分隔的整型字符串。", "12 传入生成固定收支的模板id必须为以逗号分隔的整型字符串。"),
                messages("{\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"1\", \"GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID\": \"11,x\"}"));
    }
}
