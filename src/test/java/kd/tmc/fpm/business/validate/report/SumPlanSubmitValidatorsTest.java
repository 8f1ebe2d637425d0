package kd.tmc.fpm.business.validate.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import launcher.Launcher;

/** Jobs 14 and 15: the two validators of the summary plan submit, run in that order with one OperateOption. */
class SumPlanSubmitValidatorsTest {

    /** Summary bills of org 1 (children 11, 12; 12 is a sum audit node) for periods 3, 4, 5. */
    private static final String BILLS = "\"fpm_reportplansum\": ["
            + "{\"id\": 101, \"billno\": \"S1\", \"bodysys\": {\"id\": 7}, \"reporttype\": {\"id\": 5}, \"reportorg\": {\"id\": 1}, \"reportperiod\": {\"id\": 3}, \"originalreportids\": \"601\"},"
            + "{\"id\": 102, \"billno\": \"S2\", \"bodysys\": {\"id\": 7}, \"reporttype\": {\"id\": 5}, \"reportorg\": {\"id\": 1}, \"reportperiod\": {\"id\": 4}, \"originalreportids\": \"602\"},"
            + "{\"id\": 103, \"billno\": \"S3\", \"bodysys\": {\"id\": 7}, \"reporttype\": {\"id\": 5}, \"reportorg\": {\"id\": 1}, \"reportperiod\": {\"id\": 5}, \"originalreportids\": \"603\"}]";
    private static final String REPORTS = "\"fpm_report\": ["
            + "{\"id\": 501, \"reportorg\": {\"id\": 11}, \"reportperiod\": {\"id\": 3}, \"planstatus\": \"A\", \"reportplantype\": \"reportplan\"},"
            + "{\"id\": 502, \"reportorg\": {\"id\": 12}, \"reportperiod\": {\"id\": 3}, \"planstatus\": \"A\", \"reportplantype\": \"reportplan\"},"
            + "{\"id\": 503, \"reportorg\": {\"id\": 11}, \"reportperiod\": {\"id\": 4}, \"planstatus\": \"B\", \"reportplantype\": \"reportplan\"},"
            + "{\"id\": 504, \"reportorg\": {\"id\": 12}, \"reportperiod\": {\"id\": 5}, \"planstatus\": \"B\", \"reportplantype\": \"reportplan\"},"
            + "{\"id\": 601, \"sumentry\": [{\"sumorgreportid\": 501, \"sumstatus\": \"sum\"}]},"
            + "{\"id\": 602, \"sumentry\": [{\"sumorgreportid\": 503, \"sumstatus\": \"cancel\"}]}, {\"id\": 603}]";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static String data(boolean allowSubmit) {
        return "{" + BILLS + ", " + REPORTS + ", \"fpm_summaryconfig\": [{\"id\": 900, \"enable\": true, \"bodysys\": {\"id\": 7},"
                + " \"allowsubmit\": " + allowSubmit + ", \"reporttypeids\": \"5\", \"treeentryentity\": [{\"sum_reportorg\": {\"id\": 1}},"
                + " {\"sum_reportorg\": {\"id\": 11}, \"sum_parentorg\": {\"id\": 1}},"
                + " {\"sum_reportorg\": {\"id\": 12}, \"sum_parentorg\": {\"id\": 1}, \"sum_issumaudit\": true}]}]}";
    }

    /** Runs both validators as the platform runs the operation's validators: same bills, same option. */
    private static List<String> submit(String data, OperateOption option) throws Exception {
        Launcher.load(data);
        DynamicObject[] bills = Store.all("fpm_reportplansum").toArray(new DynamicObject[0]);
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (String name : new String[]{"SumPlanAllowSubmitDownReportNotReportedValidator", "SumPlanSubmitCheckSubReportValidator"}) {
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) Class.forName("kd.tmc.fpm.business.validate.report." + name)
                    .getDeclaredConstructor().newInstance();
            errors.addAll(validator.run("submit", bills, option).getAllErrorInfo());
        }
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 14: without allow-submit, a bill is blocked by the lower reports of its period not in REPORTING
        (sum audit nodes included); nothing is exempt. */
    @Test
    void submitBlockedByLowerReportsNotReported() throws Exception {
        OperateOption option = OperateOption.create();
        assertEquals(List.of("101 提交失败，汇总处理单“S1”当前未上报单据数量为2张，请等待下级均上报后再提交。"), submit(data(false), option));
        assertEquals("", option.getVariableValue("allowSubmitIds"));
    }

    /** Job 15: allow-submit bills are handed on and each needs a lower report summed in; the message tells
        a child still reporting (sum audit nodes left out) from none. */
    @Test
    void allowedBillsNeedASummedLowerReport() throws Exception {
        OperateOption option = OperateOption.create();
        assertEquals(List.of("102 操作失败，下级编报主体的计划额度未完成上报，请稍后再操作。",
                "103 操作失败，下级编报主体尚未进行计划额度上报，请确认。"), submit(data(true), option));
        assertEquals("101,102,103", option.getVariableValue("allowSubmitIds"));
    }
}
