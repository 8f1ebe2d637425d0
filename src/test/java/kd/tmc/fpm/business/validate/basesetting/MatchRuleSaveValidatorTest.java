package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class MatchRuleSaveValidatorTest {

    /** Plan system 7 with dimensions Org (101), Currency (102), Metric (103) and the plan-amount detail field (201); a pay bill
        whose fields give the bill metadata; member maps 301 (base data bos_org) and 302 (needs an auxiliary field). */
    private static final String SETUP = "\"fpm_bodysysmanage\": [{\"id\": 7, \"name\": \"Sys\", \"org\": {\"id\": 1},"
            + " \"currency\": {\"id\": 2}, \"ratetype\": {\"id\": 3}}],"
            + "\"fpm_dimension\": [{\"id\": 101, \"name\": \"Org dim\", \"cffname\": \"Org cff\", \"number\": \"Org\", \"basedata\": \"Org\", \"bodysystem\": {\"id\": 7}},"
            + " {\"id\": 102, \"name\": \"Cur dim\", \"number\": \"Currency\", \"basedata\": \"Currency\", \"bodysystem\": {\"id\": 7}},"
            + " {\"id\": 103, \"name\": \"Metric dim\", \"number\": \"Metric\", \"basedata\": \"Metric\", \"bodysystem\": {\"id\": 7}}],"
            + "\"fpm_detailplanfields\": [{\"id\": 201, \"bodysys\": {\"id\": 7}, \"name\": \"Plan amount\", \"detaildimtype\": \"plan_amount\", \"datatype\": \"amount\"}],"
            + "\"fpm_dimensionmember\": [{\"id\": 301, \"bizbasedata\": {\"id\": 1, \"number\": \"bos_org\"}},"
            + " {\"id\": 302, \"useassistbasedata\": true, \"bizbasedata\": {\"id\": 2, \"number\": \"bd_currency\"}}],"
            + "\"cas_paybill\": [{\"id\": 900, \"billno\": \"P1\", \"amount\": 1.5, \"org\": {\"id\": 1, \"_entity\": \"bos_org\"},"
            + " \"currency\": {\"id\": 2, \"_entity\": \"bd_currency\"}, \"entry\": [{\"e_amount\": 1.5, \"e_cur\": {\"id\": 2, \"_entity\": \"bd_currency\"}}]}]";

    private static String rule(long id, String org, String cur, String amount) {
        return "{\"id\": " + id + ", \"bodysys\": {\"id\": 7, \"name\": \"Sys\"}, \"businessbill\": {\"id\": 800, \"number\": \"cas_paybill\"},"
                + " \"entryentity\": [{\"entry_dimensiondetail\": {\"id\": 101}" + org + "}, {\"entry_dimensiondetail\": {\"id\": 102}" + cur + "},"
                + " {\"entry_dimensiondetail\": {\"id\": 201}, \"entry_businessbillfield\": \"" + amount + "\"}]}";
    }

    private static String field(String name) {
        return ", \"entry_businessbillfield\": \"" + name + "\"";
    }

    @SuppressWarnings("unchecked")
    private static List<String> save(String entity, String... rules) throws Exception {
        Store.clear();
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run("kd.tmc.fpm.business.validate.basesetting.MatchRuleSaveValidator",
                "save", "{\"" + entity + "\": [" + String.join(",", rules) + "], " + SETUP + "}", null);
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 1: rows must be complete, type-compatible and never many-to-one; an entry field elsewhere needs an
        entry-field plan amount; a metric takes any bill field. Each rule gets the message of its first failing check. */
    @Test
    void saveChecksMappingRows() throws Exception {
        assertEquals(List.of(
                "2 保存失败。维度与业务单据的映射关系不允许出现多对一，请检查映射关系。【Org dim】、【Cur dim】对应的业务单据字段配置",
                "3 保存失败。请填写【Org dim】维度或明细字段映射匹配的业务单据字段。",
                "4 保存失败。当前其他业务单据字段配置项中出现了分录字段值。要求“计划额度”对应的业务单据字段必须为分录上的字段。",
                "5 保存失败。请检查【Org dim】对应的业务单据字段配置，确保维度及明细计划字段对应的数据类型一致。"),
                save("fpm_matchrule", rule(1, field("org"), field("entry.e_cur"), "entry.e_amount"),
                        rule(2, field("org"), field("org"), "amount"), rule(3, field(""), field("currency"), "amount"),
                        rule(4, field("org"), field("entry.e_cur"), "amount"), rule(5, field("billno"), field("currency"), "amount"),
                        rule(6, field("org") + "}, {\"entry_dimensiondetail\": {\"id\": 103}" + field("billno"), field("currency"), "amount")));
    }

    /** Member maps: base data must match the bill field's, an auxiliary-data map needs an auxiliary field and an
        auxiliary field needs a map; the cff entity words messages and names its own way. */
    @Test
    void memberMapsAndCffWording() throws Exception {
        assertEquals(List.of(
                "1 保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的业务基础资料类型需要与业务单据字段的基础资料类型一致，请检查【Cur dim】对应的业务单据字段与维度成员映射的配置。",
                "2 保存失败。维度或明细字段【Cur dim】的维度成员映射已启用辅助业务基础资料，对应的业务单据辅助字段不能为空。",
                "3 保存失败。维度【Org dim】启用辅助业务单据字段匹配，但其对应的维度成员映射方案为空。"),
                save("fpm_matchrule", rule(1, field("org"), field("currency") + ", \"entry_dimensionmembermap\": {\"id\": 301}", "amount"),
                        rule(2, field("org"), field("currency") + ", \"entry_dimensionmembermap\": {\"id\": 302}", "amount"),
                        rule(3, field("org") + ", \"entry_secondbusinessbill\": \"currency\"", field("currency"), "amount")));
        assertEquals(List.of("3 保存失败。请填写【Org cff】维度或辅助分析维度映射匹配的业务单据字段。"),
                save("cff_matchrule", rule(3, field(""), field("currency"), "amount")));
    }
}
