/*
 * Checks the save operation of TemplateInfoSaveValidator over templates built as JSON, with
 * fixed() and row() assembling layout rows so each assertion varies one layout rule. Every save
 * clears Store and flattens errors to "pk message" strings. Expected lists are compared whole and
 * in order, so a template that breaks several rules must produce its messages in that order.
 */
package kd.tmc.fpm.business.validate.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class TemplateInfoSaveValidatorTest {

    @SuppressWarnings("unchecked")
    private static List<String> save(String templates) throws Exception {
        // Clearing before each save keeps templates from earlier assertions out of the
        // duplicate-default check.
        Store.clear();
        // The argument is spliced in as raw array elements, so several comma-separated templates
        // can be saved together.
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(TemplateInfoSaveValidator.class.getName(),
                "save", "{\"fpm_template\": [" + templates + "]}", null);
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** An analysis ("3") template of the given type with these layout rows. */
    private static String fixed(String... rows) {
        // The id is always 1, which is why every expected message starts with "1 ".
        return "{\"id\": 1, \"templateuses\": \"3\", \"templatetype\": \"fixed\", \"dimsettingentry\": [" + String.join(",", rows) + "]}";
    }

    /**
     * Builds one layout row. The dimbd id is 900 plus the level, so rows of the same level share a
     * dimbd id, and dim serves as both the dimension number and the dimbd name quoted in messages.
     * For example, row("col", "Subjects", 2) gives dimbd 902 named Subjects.
     */
    private static String row(String type, String dim, int level) {
        return "{\"type\": \"" + type + "\", \"dimnumber\": \"" + dim + "\", \"level\": " + level
                + ", \"dimbd\": {\"id\": " + (900 + level) + ", \"name\": \"" + dim + "\"}}";
    }

    /** Job 16: a statistic template is checked for a second default template, queryable statuses and its layout. */
    @Test
    void saveChecksStatisticTemplate() throws Exception {
        // Template 1 is a default-query template of use "4" in model 7, while enabled template 2
        // of the same model is also a default, which gives the first message. Its queryablerpts
        // value draws the status message. The Subjects column, opened with a fixed member scope
        // and no members listed, draws the last two messages.
        assertEquals(List.of(
                "1 保存失败，体系下的可用状态模板“T2 Old”已开启作为默认查询模板，不允许有多个默认模板，请确认。",
                "1 请选择可查询的计划编制单据状态。",
                "1 保存失败，“Subjects”维度成员范围选项不允许为空。",
                "1 成员平铺展开时，展开的成员不能为空。"),
                save("{\"id\": 1, \"templateuses\": \"4\", \"templatetype\": \"detail\", \"model\": {\"id\": 7}, \"dfquerytpl\": true,"
                        + " \"queryablerpts\": \"A\", \"dimsettingentry\": ["
                        + row("row", "Org", 1).replace("}}", "}, \"dimfilterdim\": true}") + ","
                        + row("col", "Subjects", 1).replace("}}", "}, \"dimfilterdim\": true, \"isopen\": true, \"isdfsortitem\": true,"
                        + " \"dimmemberscope\": \"fixed\"}") + "]},"
                        + "{\"id\": 2, \"number\": \"T2\", \"name\": \"Old\", \"templateuses\": \"4\", \"model\": {\"id\": 7}, \"enable\": \"1\", \"dfquerytpl\": true}"));
        // A template with no templateuses gets only the usage message and none of the later
        // checks.
        assertEquals(List.of("1 请选择模板用途。"), save("{\"id\": 1}"));
    }

    /** Fixed template layout: rows and columns present, subject not on the page, no level-3 or period row,
        column levels distinct and starting at 1, at most two rows of distinct levels. */
    @Test
    void fixedTemplateLayoutRules() throws Exception {
        // This is the passing baseline: one row, with column levels 1 and 2.
        assertEquals(List.of(), save(fixed(row("row", "Org", 1), row("col", "Subjects", 1), row("col", "Currency", 2))));
        // With no column rows at all, the column minimum is reported.
        assertEquals(List.of("1 维度布局“列维”最少需设置1个维度成员。"), save(fixed(row("row", "Org", 1))));
        // Subjects is placed on the page with level 0, which a fixed template forbids.
        assertEquals(List.of("1 当模板为固定模板时，科目维度不允许作为页面过滤条件。"),
                save(fixed(row("row", "Org", 1), row("col", "Currency", 1), row("page", "Subjects", 0))));
        // Period is used as a row dimension.
        assertEquals(List.of("1 保存失败，期间不允许作为行维。"), save(fixed(row("row", "Period", 1), row("col", "Org", 1))));
        // Two columns of level 1 are reported together, with both dimension names quoted.
        assertEquals(List.of("1 请确认“Subjects”和“Currency”行列维级别，不可相同。"),
                save(fixed(row("row", "Org", 1), row("col", "Subjects", 1), row("col", "Currency", 1))));
        // Levels 2 and 3 with no level 1 give the longer message, while level 2 alone in the next
        // case gives the shorter one.
        assertEquals(List.of("1 不存在一级维度的情况下维度级别不能选择二级或者三级。"),
                save(fixed(row("row", "Org", 1), row("col", "Subjects", 2), row("col", "Currency", 3))));
        assertEquals(List.of("1 不存在一级维度的情况下维度级别不能选择二级。"), save(fixed(row("row", "Org", 1), row("col", "Subjects", 2))));
        // There are three rows, at levels 1, 2 and 1, which is more than two, and this is the only
        // message reported.
        assertEquals(List.of("1 维度布局保存失败，行维数量不可超过2个，请确认后再操作。"),
                save(fixed(row("row", "Org", 1), row("row", "Currency", 2), row("row", "Subjects", 1), row("col", "Custom", 1))));
    }
}
