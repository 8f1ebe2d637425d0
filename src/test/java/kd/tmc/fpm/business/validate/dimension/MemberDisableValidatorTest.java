/*
 * Runs the disable operation of MemberDisableValidator on period, metric and org members against
 * one fixed template and one fixed report. The returned "pk level message" strings are compared,
 * so both the rule that fired and its severity are checked. Members come from member() and get
 * their dimension type inside disable(), after which the shared template and report fixture is
 * appended.
 */
package kd.tmc.fpm.business.validate.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class MemberDisableValidatorTest {

    /**
     * Template 200 is enabled, belongs to model 7 (the members' body system) and lists user 31,
     * layout members 16 and 31, metric type 22 and report-type position 23. Report 100 uses period
     * 13 in its header and period 15 in its main dimension entry. These ids line up with the
     * members the tests expect to be refused.
     */
    private static final String TEMPLATE_AND_REPORT = "\"fpm_template\": [{\"id\": 200, \"name\": \"Tpl\", \"number\": \"T1\","
            + " \"model\": {\"id\": 7}, \"enable\": \"1\", \"user\": [{\"fbasedataid\": {\"id\": 31}}],"
            + " \"dimsettingentry\": [{\"plantemplatemember\": [{\"fbasedataid\": {\"id\": 16}}, {\"fbasedataid\": {\"id\": 31}}]}],"
            + " \"metricentry\": [{\"newmetrictype\": {\"id\": 22}}], \"reporttypeentry\": [{\"newreferencepos\": [{\"fbasedataid\": {\"id\": 23}}]}]}],"
            + " \"fpm_report\": [{\"id\": 100, \"bodysys\": {\"id\": 7}, \"reportperiod\": {\"id\": 13}, \"maindimentry\": [{\"periodmem\": {\"id\": 15}}]}]";

    /**
     * Builds member N<id> in body system 7 and dimension 3 "Dim". The extra argument is raw JSON
     * appended before the closing brace, so it must start with a comma or be empty; for example,
     * member(24, ", \"metrictype\": \"base\"") adds one field.
     */
    private static String member(long id, String extra) {
        return "{\"id\": " + id + ", \"name\": \"N" + id + "\", \"bodysystem\": {\"id\": 7}, \"dimension\": {\"id\": 3, \"name\": \"Dim\"}" + extra + "}";
    }

    @SuppressWarnings("unchecked")
    private static List<String> disable(String dimType, String... members) throws Exception {
        Store.clear();
        // Adds dimtype to every member by textually replacing the bodysystem key, which works
        // because member() writes that key exactly once per object.
        String data = "{\"fpm_member\": [" + String.join(",", members).replace("\"bodysystem\"", "\"dimtype\": \"" + dimType + "\", \"bodysystem\"")
                + "], " + TEMPLATE_AND_REPORT + "}";
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(MemberDisableValidator.class.getName(), "disable", data, null);
        // The level is included so that an Error and a FatalError for the same member and rule can
        // be told apart.
        return errors.stream().map(e -> e.getPkValue() + " " + e.getLevel() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 6: period members of month-or-longer cycles, detail periods, periods used by reports (header or main
        dimension entry) and members used by enabled templates cannot be disabled. */
    @Test
    void disablePeriodMembersInUse() throws Exception {
        // Members 13 to 16 share report type 50 with cycle TD and an empty type, so they differ
        // only in how the report and the template use them. Member 14 is used by neither and gets
        // no message.
        String ten = ", \"reporttype\": {\"id\": 50, \"orgreportcycle\": \"TD\", \"orgreporttype\": \"\"}";
        // Member 12 (cycle M, type YW) collects three messages, one Error followed by two
        // FatalError, which shows that every broken rule is reported. Member 11 (type D) gets only
        // one message.
        assertEquals(List.of(
                "11 FatalError 期间“N11”禁用失败，明细期间成员不允许禁用。",
                "12 Error 期间“N12”禁用失败，期间长度大于或等于月的，不允许禁用。",
                "12 FatalError 期间“N12”禁用失败，明细期间成员不允许禁用。",
                "12 FatalError 期间“N12”禁用失败，编报周期为月的期间成员不允许禁用。",
                "13 FatalError 期间“N13”禁用失败，因期间成员已关联资金计划编制单据，无法禁用。",
                "15 FatalError 期间“N15”禁用失败，因期间成员已关联资金计划编制单据，无法禁用。",
                "16 FatalError “Dim”下的“N16”已被“Tpl”引用，仅当该模板为禁用时，才允许禁用该维度成员。"),
                disable("Period", member(11, ", \"reporttype\": {\"id\": 51, \"orgreportcycle\": \"TD\", \"orgreporttype\": \"D\"}"),
                        member(12, ", \"reporttype\": {\"id\": 52, \"orgreportcycle\": \"M\", \"orgreporttype\": \"YW\"}"),
                        member(13, ten), member(14, ten), member(15, ten), member(16, ten)));
    }

    /** Metric members: preset ones and those a template uses (metric entry or report-type position);
        org members that are a template user (also counted as a template member). */
    @Test
    void disableMetricAndOrgMembersInUse() throws Exception {
        // The template is quoted as "T1Tpl" here but as "Tpl" for org members, so the message
        // format depends on the dimension type.
        String used = " FatalError “基础指标”下的“%s”已被“T1Tpl”引用，仅当该模板为禁用时，才允许禁用该维度成员。";
        String base = ", \"metrictype\": \"base\"";
        // Member 21 is refused as preset, 22 through the metric entry and 23 through the
        // report-type position. Member 24 is used nowhere and passes.
        assertEquals(List.of("21 FatalError 禁用失败，系统预置的度量及指标记录不允许禁用。", "22" + String.format(used, "N22"),
                        "23" + String.format(used, "N23")),
                disable("Metric", member(21, base + ", \"preset\": true"), member(22, base), member(23, base), member(24, base)));
        // The same message is expected twice for member 31, because it is both a template user and
        // a layout member. Member 32 is unused and passes.
        String org = "31 FatalError “Dim”下的“N31”已被“Tpl”引用，仅当该模板为禁用时，才允许禁用该维度成员。";
        assertEquals(List.of(org, org), disable("Org", member(31, ""), member(32, "")));
    }
}
