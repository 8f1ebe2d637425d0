/*
 * Job 57: smart value fetch fills plan report 800 (org 1001, January, fixed template with Sales 1301 and Rent 1302)
 * from income/expense collection bills that a match rule selects: org by name, period by name, currency by number,
 * subject by number and the plan amount field.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.BillMatchRuleConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class ReportSmartGetValTest {

    private JSONObject root;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        root = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json"),
                StandardCharsets.UTF_8), Feature.OrderedField);
        root.put("fpm_detailplanfields", JSON.parseArray("[{\"id\": 201, \"bodysys\": {\"id\": 7}, \"name\": \"Plan amount\","
                + " \"detaildimtype\": \"plan_amount\", \"datatype\": \"amount\"}]"));
        root.put("fpm_matchrule", JSON.parseArray("[{\"id\": 40, \"number\": \"MR\", \"name\": \"Collect\", \"enable\": true,"
                + " \"bodysys\": {\"id\": 7}, \"businessbill\": {\"id\": 800, \"number\": \"fpm_inoutcollect\"},"
                + " \"applycondition_real_TAG\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"billstatus\\\","
                + " \\\"compareType\\\": \\\"=\\\", \\\"value\\\": [\\\"C\\\"]}]}}\", \"entryentity\": ["
                + "{\"entry_dimensiondetail\": {\"id\": 101}, \"entry_businessbillfield\": \"fundorg\", \"entry_matchprop\": \"name\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 102}, \"entry_businessbillfield\": \"period\", \"entry_matchprop\": \"name\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 103}, \"entry_businessbillfield\": \"currency\", \"entry_matchprop\": \"number\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 104}, \"entry_businessbillfield\": \"subject\", \"entry_matchprop\": \"number\"},"
                + " {\"entry_dimensiondetail\": {\"id\": 201}, \"entry_businessbillfield\": \"currentplanamount\"}]}]"));
        report().put("informant", JSON.parseObject("{\"id\": 5, \"_entity\": \"bos_user\"}"));
    }

    private JSONObject report() {
        return root.getJSONArray("fpm_report").getJSONObject(0);
    }

    /** An audited collection bill of org one in CNY. */
    private static String bill(long id, String subject, String period, String amount) {
        return "{\"id\": " + id + ", \"billno\": \"C" + id + "\", \"billstatus\": \"C\", \"currentplanamount\": " + amount
                + ", \"fundorg\": {\"id\": 500, \"_entity\": \"bos_org\"}, \"currency\": {\"id\": 1, \"_entity\": \"bd_currency\"},"
                + " \"period\": \"" + period + "\", \"subject\": \"" + subject + "\"}";
    }

    /** Loads the data, the report, its system and the rule as the fill form does, and fetches. */
    private FpmOperateResult<Void> smartGetVal(boolean syncPlanAmt, String... bills) {
        root.put("fpm_inoutcollect", JSON.parseArray("[" + String.join(",", bills) + "]"));
        Launcher.load(root.toJSONString());
        IReportBizService service = FpmServiceFactory.getBizService(IReportBizService.class);
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        Report report = service.loadReport(800L, system, false).getData();
        BillMatchRule rule = BillMatchRuleConverter.singleConvertToBillMatchRule(Store.get("fpm_matchrule", 40L),
                FpmServiceFactory.getBizService(IDimensionRepository.class).loadDimMemberMapping(List.of(60L)).stream()
                        .collect(Collectors.groupingBy(m -> m.getId())));
        return service.smartGetVal(rule, report, system, report.getTemplate().getAllTemplateDim(), syncPlanAmt);
    }

    /** Subject, plan amount and plan reference amount of each stored row of report 800. */
    private static List<String> rows() {
        return Store.get("fpm_report", 800L).getDynamicObjectCollection("maindimentry").stream()
                .map(r -> r.get("subjectmem") + " " + amt(r, "planamt") + " " + amt(r, "planreferenceamt")).collect(Collectors.toList());
    }

    private static String amt(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The source bills of each row, as the report loads them again. */
    private static List<String> sources() {
        IReportBizService service = FpmServiceFactory.getBizService(IReportBizService.class);
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        return service.loadReport(800L, system, false).getData().getReportDataList().stream()
                .map(d -> d.getDimValList().get(3) + "=" + d.getSourceIdList()).collect(Collectors.toList());
    }

    /** The reports each collection bill is recorded against. */
    private static List<String> relations() {
        return Store.all("fpm_inoutcollect").stream().sorted((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")))
                .map(b -> b.get("id") + "=" + (b.getDynamicObjectCollection("entryentity") == null ? List.of()
                        : b.getDynamicObjectCollection("entryentity").stream().map(e -> e.get("entry_relateplanreportid"))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /**
     * Job 57: two Sales bills add up on the Sales row, a Rent bill makes the missing Rent row; with plan amounts
     * synchronised both amounts take the bills' sums, the rows keep their bills and the bills their report.
     */
    @Test
    void smartGetValFillsReportFromBills() {
        report().getJSONArray("maindimentry").remove(1);
        report().getJSONArray("detailentry").remove(1);
        FpmOperateResult<Void> result = smartGetVal(true, bill(1, "S1", "Jan", "30.5"), bill(2, "S2", "Jan", "7"),
                bill(3, "S1", "Jan", "2"));
        assertTrue(result.isSuccess(), String.valueOf(result.getMessageList()));
        assertEquals(List.of("1301 32.5 32.5", "1302 7 7"), rows());
        assertEquals(List.of("1301=[4444, 1, 3]", "1302=[2]"), sources());
        assertEquals(List.of("1=[800]", "2=[800]", "3=[800]"), relations());
        assertEquals(5L, Store.get("fpm_report", 800L).get("informant.id"));
    }

    /**
     * A bill whose period is not the report's (February) maps to no member and is left out; without synchronising
     * only the reference amount is filled, and a manual row no bill reaches has its reference amount cleared.
     */
    @Test
    void billsOutsideTheReportAreLeftOut() {
        report().getJSONArray("maindimentry").getJSONObject(1).put("planreferenceamt", 12.0);
        assertTrue(smartGetVal(false, bill(1, "S1", "Jan", "30.5"), bill(4, "S1", "Feb", "9")).isSuccess());
        assertEquals(List.of("1301 100 30.5", "1302 50 0"), rows());
        assertEquals(List.of("1=[800]", "4=[]"), relations());
    }

    /** A template without manually input subjects has nothing to fetch: success with a notice, nothing written. */
    @Test
    void templateWithoutManualSubjectsFetchesNothing() {
        for (Object template : root.getJSONArray("fpm_template_bak")) {
            ((JSONObject) template).getJSONArray("accountentry").forEach(a -> ((JSONObject) a).put("inputtype", "formula"));
        }
        FpmOperateResult<Void> result = smartGetVal(true, bill(1, "S1", "Jan", "30.5"));
        assertTrue(result.isSuccess());
        assertEquals("执行成功，对应计划编制表没有需要手工填报的计划科目。", result.getSuccessMessage());
        assertEquals(List.of("1301 100 0", "1302 50 0"), rows());
        assertEquals(List.of("1=[]"), relations());
    }

    /**
     * Currency through a member map (USD and Yuan both to member CNY): a USD bill is converted at the report's rate
     * table; without a USD rate the fetch fails naming both currencies and nothing is written.
     */
    @Test
    void otherCurrencyIsConvertedOrRefused() {
        root.getJSONArray("bd_currency").add(JSON.parseObject("{\"id\": 2, \"number\": \"USD\", \"name\": \"Dollar\"}"));
        root.put("fpm_dimensionmember", JSON.parseArray("[{\"id\": 60, \"number\": \"CUR\", \"name\": \"Currencies\", \"enable\": true,"
                + " \"bizbasedata\": {\"id\": 1, \"number\": \"bd_currency\"}, \"dimension\": {\"id\": 103}, \"entryentity\": ["
                + "{\"bizbasedatadetailid\": 1, \"dimmember\": {\"id\": 1201}}, {\"bizbasedatadetailid\": 2, \"dimmember\": {\"id\": 1201}}]}]"));
        JSONObject currencyRow = root.getJSONArray("fpm_matchrule").getJSONObject(0).getJSONArray("entryentity").getJSONObject(2);
        currencyRow.put("entry_dimensionmembermap", JSON.parseObject("{\"id\": 60, \"_entity\": \"fpm_dimensionmember\"}"));
        String dollarBill = bill(1, "S1", "Jan", "10").replace("\"id\": 1, \"_entity\": \"bd_currency\"", "\"id\": 2, \"_entity\": \"bd_currency\"");

        FpmOperateResult<Void> refused = smartGetVal(true, dollarBill, bill(2, "S2", "Jan", "7"));
        assertFalse(refused.isSuccess());
        assertEquals(List.of("Dollar和Yuan币种之间缺少转换汇率，请先进行维护。"), refused.getMessageList());
        assertEquals(List.of("1301 100 0", "1302 50 0"), rows());

        Store.clear();
        root.put("bd_exrate_tree", JSON.parseArray("[{\"id\": 1, \"exctable\": {\"id\": 3}, \"orgcur\": {\"id\": 2}, \"cur\": {\"id\": 1},"
                + " \"effdate\": \"2025-12-01\", \"excval\": 7}]"));
        assertTrue(smartGetVal(true, dollarBill, bill(2, "S2", "Jan", "7")).isSuccess());
        assertEquals(List.of("1301 70 70", "1302 7 7"), rows());
    }
}
