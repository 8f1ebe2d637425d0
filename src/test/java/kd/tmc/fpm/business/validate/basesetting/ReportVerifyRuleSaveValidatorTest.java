/*
 * Feeds verify-rule bills, assembled from small JSON pieces, to the save validator and compares
 * its errors rendered as primary key and message. The tag strings hold JSON arrays that name a
 * dimension on each side of the check. Entry rows name a dimension, and the subject row also
 * carries one member. Each save call clears the store first, so separate calls within one test
 * don't see each other's bills.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class ReportVerifyRuleSaveValidatorTest {

    /**
     * The tag value is a JSON string inside the bill JSON, so its inner quotes are escaped twice.
     * Both the checking and the checked side name the same subject dimension.
     */
    private static final String SUBJECT_TAGS = "\"checkdimensionvalue_tag\": \"[{\\\"dimensionName\\\":\\\"科目\\\"}]\","
            + " \"checkeddimensionvalue_tag\": \"[{\\\"dimensionName\\\":\\\"科目\\\"}]\",";
    private static final String ORG_ROW = "{\"dimension\": {\"id\": 901, \"number\": \"Org\"}}";
    /**
     * This subject row has one member in mulmembers. A subject row without members does not count
     * toward coverage, which rule 2 of the coverage test relies on.
     */
    private static final String SUBJECT_ROW = "{\"dimension\": {\"id\": 902, \"number\": \"Subjects\"}, \"mulmembers\": [{\"fbasedataid\": {\"id\": 77}}]}";

    @SuppressWarnings("unchecked")
    private static List<String> save(String... rules) throws Exception {
        Store.clear();
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(ReportVerifyRuleSaveValidator.class.getName(),
                "save", "{\"fpm_reportverifyrule\": [" + String.join(",", rules) + "]}", null);
        // pkValue comes first in each entry, so the expected strings start with the rule id.
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 4: each rule gets the message of its first failing check, also after another rule failed. */
    @Test
    void saveChecksEachRule() throws Exception {
        // Rule 1 passes with subject tags on both sides and an Org row. Rule 2 is a between-table
        // check with two report types and fails. Rule 3 has no Org row and still gets its own
        // message after rule 2 failed.
        assertEquals(List.of("2 保存失败，当前校验类型为表间数据校验，适用编报类型不支持多选，请确认后再操作。",
                        "3 保存失败，维度成员适用范围不可以缺少编报主体。请确认后再操作。"),
                save("{\"id\": 1, \"checktype\": \"inner_table\", \"dataverifyrel\": \">=\"," + SUBJECT_TAGS + " \"entryentity\": [" + ORG_ROW + "]}",
                        "{\"id\": 2, \"checktype\": \"between_table\", \"dataverifyrel\": \">=\", \"checkedreporttype\": {\"id\": 5},"
                                + " \"reporttype\": [{\"fbasedataid\": {\"id\": 5}}, {\"fbasedataid\": {\"id\": 6}}], \"entryentity\": [" + ORG_ROW + "," + SUBJECT_ROW + "]}",
                        "{\"id\": 3, \"checktype\": \"inner_table\", \"dataverifyrel\": \">=\", \"entryentity\": [" + SUBJECT_ROW + "]}"));
    }

    /** The subject must be on both sides or in the member scope with members (the last subject row decides). */
    @Test
    void subjectCoverageAndRequiredSettings() throws Exception {
        // The leading "0 " is a placeholder key that replace swaps for each rule's id.
        String noSubject = "0 保存失败，校验项配置中应含所需校验的计划科目，或者在适用维度成员范围中配置计划科目的范围，请确认后再操作。";
        // Rule 1 names the subject on one side only. Rule 2 has a subject row with members
        // followed by one without, and the later row decides. Both rules fail with the same
        // message.
        assertEquals(List.of(noSubject.replace("0 ", "1 "), noSubject.replace("0 ", "2 ")),
                save("{\"id\": 1, \"dataverifyrel\": \">=\", \"checkdimensionvalue_tag\": \"[{\\\"dimensionName\\\":\\\"科目\\\"}]\", \"entryentity\": [" + ORG_ROW + "]}",
                        "{\"id\": 2, \"dataverifyrel\": \">=\", \"entryentity\": [" + SUBJECT_ROW + ", {\"dimension\": {\"id\": 902, \"number\": \"Subjects\"}}]}"));
        // A between-table rule without a checked report type fails, and so does a rule with no
        // data verify relation.
        assertEquals(List.of("3 保存失败，“被校验编报类型”不允许为空。", "4 保存失败，“数据校验关系”不允许为空。"),
                save("{\"id\": 3, \"checktype\": \"between_table\", \"dataverifyrel\": \">=\"," + SUBJECT_TAGS + " \"entryentity\": [" + ORG_ROW + "]}",
                        "{\"id\": 4, \"checktype\": \"inner_table\"," + SUBJECT_TAGS + " \"entryentity\": [" + ORG_ROW + "]}"));
        // With subject tags on both sides and an empty entry list, the only failure is the empty
        // member scope.
        assertEquals(List.of("5 保存失败，维度成员适用范围不可以为空，请确认后再操作。"),
                save("{\"id\": 5, \"dataverifyrel\": \">=\"," + SUBJECT_TAGS + " \"entryentity\": []}"));
    }
}
