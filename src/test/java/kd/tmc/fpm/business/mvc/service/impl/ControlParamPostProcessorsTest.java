/*
 * Tests the post processors that filter, merge and fill control execute params before plan
 * control, plus two execute strategies that report failed params and choose the report row a param
 * controls. Params come from the param helper, and contexts hold system 7 named "Sys". A processor
 * edits the list it is given in place, so lists are wrapped in a new ArrayList and read after the
 * call. load resets the store before each test. Tests that need report data clear it again and
 * load a fixture, then add execute-plan rows to describe what a bill has already done.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import launcher.Launcher;
import launcher.PlanControlBase;

class ControlParamPostProcessorsTest {

    @BeforeEach
    void load() {
        Store.clear();
        // System 7 controls payment bills on audit (write) and unaudit (release); system 8 has no control time.
        Launcher.load("{\"fpm_executetime\": [{\"id\": 1, \"bodysys\": {\"id\": 7}, \"entryentity\": ["
                + "{\"id\": 11, \"bizbill\": {\"id\": 5, \"number\": \"cas_paybill\"}, \"actupdatetime\": \"save,audit\", \"releaseacttime\": \"unaudit\"}]}]}");
    }

    /**
     * The bill number "P" + id, the bill type cas_paybill and rule number "MR1" reappear in error
     * text and in execute-plan lookups. The subject may be null, and BigDecimal keeps "0.00" as a
     * zero with scale two.
     */
    private static ControlExecuteParam param(long systemId, long billId, Long subjectId, String amount) {
        ControlExecuteParam param = new ControlExecuteParam();
        param.setSystemId(systemId);
        param.setSubjectId(subjectId);
        param.setActAmount(new BigDecimal(amount));
        BillBizInfo bill = new BillBizInfo();
        bill.setBillId(billId);
        bill.setBillNo("P" + billId);
        bill.setEntityType("cas_paybill");
        param.setBillBizInfo(bill);
        BillMatchRule rule = new BillMatchRule();
        rule.setNumber("MR1");
        param.setMatchRule(rule);
        return param;
    }

    /**
     * The context knows only system 7, so system 8 params have no system here; its name "Sys"
     * appears in error messages.
     */
    private static ControlContext context(String opName, PlanExecuteOpType opType) {
        ControlContext context = new ControlContext();
        context.setOpName(opName);
        context.setOpCode(opName);
        context.setPlanExecuteOpType(opType);
        FundPlanSystem system = new FundPlanSystem();
        system.setId(7L);
        system.setName("Sys");
        context.addSystem(system);
        return context;
    }

    private static List<Long> bills(List<ControlExecuteParam> params) {
        return params.stream().map(p -> p.getBillBizInfo().getBillId()).collect(Collectors.toList());
    }

    /** Job 117 (control time): only params of systems whose control time names the operation stay. */
    @Test
    void controlTimeKeepsConfiguredOperations() {
        List<ControlExecuteParam> params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(8, 2, 1301L, "10")));
        // The system 8 param goes because that system has no control time; audit is listed for
        // system 7.
        new ControlTimeCheckProcessor().postProcess(context("audit", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(1L), bills(params));

        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10")));
        // Submit is not a listed operation, so the only param is removed and the list ends empty.
        new ControlTimeCheckProcessor().postProcess(context("submit", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(), bills(params));
        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10")));
        // Unaudit is system 7's release time, so the param stays under RELEASE.
        new ControlTimeCheckProcessor().postProcess(context("unaudit", PlanExecuteOpType.RELEASE), params);
        assertEquals(List.of(1L), bills(params));
        params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(8, 2, 1301L, "10")));
        // "inspect-repair" is in no list, yet system 7's param stays while system 8's still goes.
        new ControlTimeCheckProcessor().postProcess(context("inspect-repair", PlanExecuteOpType.WRITE), params);
        assertEquals(List.of(1L), bills(params));
    }

    /** Job 117 (weak subject): a param without a subject fails, and the failed-param strategy reports it on its bill. */
    @Test
    void paramWithoutSubjectFailsOnItsBill() {
        ControlContext context = context("audit", PlanExecuteOpType.WRITE);
        List<ControlExecuteParam> params = new ArrayList<>(List.of(param(7, 1, 1301L, "10"), param(7, 2, null, "10")));
        // The context list is the same object as params, so the processor's removal shows there
        // too.
        context.setControlExecuteParamList(params);
        new WeakSubjectCheckPostProcessorImpl().postProcess(context, params);
        assertEquals(List.of(1L), bills(params));

        ControlResult result = new ControlResult();
        // The strategy turns bill 2's missing subject into an error keyed by bill id 2, while the
        // context's list stays as the processor cut it, holding only bill 1.
        new FailedControlExecuteParamProcessControlExecuteStrategy(new PlanControlBase(context, result)).handleRecord();
        assertEquals(List.of(1L), bills(context.getControlExecuteParamList()));
        assertEquals(Map.of(2L, List.of("单据“P2”使用体系“Sys”业务取数规则“MR1”匹配不到对应的计划科目。")), result.getBillErrMsgMap());

        // a release does not check subjects
        params = new ArrayList<>(List.of(param(7, 3, null, "10")));
        // A release skips the subject check, so bill 3 stays even without a subject.
        new WeakSubjectCheckPostProcessorImpl().postProcess(context("unaudit", PlanExecuteOpType.RELEASE), params);
        assertEquals(List.of(3L), bills(params));
    }

    /**
     * Gives each param the unique id "u" + bill id, one biz prop named "org" and one with a null
     * name, and match values for org dimension 101 and dimension 9.
     */
    private static ControlExecuteParam signed(long billId, String amount, long orgMember, long planAmount) {
        ControlExecuteParam param = param(7, billId, 1301L, amount);
        param.setUniqueId("u" + billId);
        param.getBillBizInfo().setBizProps(new ArrayList<>(List.of(new BizProps("org", "O1"), new BizProps(null, "x"))));
        param.setBillDimensionMatchInfo(new BillDimensionMatchInfo(Map.of(101L, orgMember, 9L, planAmount)));
        return param;
    }

    /** Job 117 (zero filter and merge keys): zero amounts go unless the bill already ran this operation; params with
     * the same dimension values (plan amount aside) merge into the first one. */
    @Test
    void zeroAmountsDropAndSameSignsMerge() {
        // bill 4 already wrote in system 7
        Launcher.load("{\"fpm_executeplan\": [{\"id\": 40, \"bodysys\": {\"id\": 7}, \"bizbillid\": 4, "
                + "\"billbizetype\": {\"id\": \"cas_paybill\"}, \"planexecuteop\": \"write\", \"deleteflag\": false}]}");
        ControlContext context = context("audit", PlanExecuteOpType.WRITE);
        Dimension planAmount = new Dimension();
        planAmount.setId(9L);
        planAmount.setDimType(DimensionType.DETAILDIM);
        planAmount.setDetailDimType(DetailDimType.PLAN_AMOUNT);
        // Marking dimension 9 as the plan-amount detail dimension keeps its value out of the merge
        // key. Bills 2 and 3 differ only there, so they merge; so do bills 4 and 5.
        context.getSystem(7L).setDimList(List.of(planAmount));
        List<ControlExecuteParam> params = new ArrayList<>(List.of(signed(1, "0", 1001L, 1L), signed(2, "10", 1001L, 2L),
                signed(3, "5.5", 1001L, 3L), signed(4, "0.00", 1002L, 4L), signed(5, "8", 1002L, 5L)));

        // Traced: bill 1 is zero and goes. Bill 4 is zero too, but it stays because execute plan
        // 40 shows it already wrote in system 7. Bills 2 and 3 (org 1001) take key u2 and bills 4
        // and 5 (org 1002) take u4, with the key set only on the first param of each group.
        new ZeroFilterPostProcessor().postProcess(context, params);

        assertEquals(List.of(2L, 3L, 4L, 5L), bills(params));
        assertEquals(List.of("", "u2", "", "u4"), params.stream().map(p -> p.getMergeKey() == null ? "" : p.getMergeKey())
                .collect(Collectors.toList()));
        assertEquals(Set.of("u2", "u4"), context.getControlExecuteParamMergeMap().keySet());
        // Bill 2 started with two biz props, one named "org" and one with a null name; only one is
        // left after processing.
        assertEquals(1, params.get(0).getBillBizInfo().getBizProps().size());
    }

    /** Job 117 (context and currency fill-back): the rules' systems are loaded into the context, then each param gets
     * the currency whose name its bill carries. */
    @Test
    void contextAndCurrencyAreFilledBack() throws Exception {
        Store.clear();
        // replaceFirst inserts two currencies and two request-update rows right after the
        // fixture's opening brace, so they join its other top-level entities.
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"Yuan\"},"
                        + "{\"id\": 2, \"number\": \"USD\", \"name\": \"Dollar\"}],"
                        + "\"fpm_ctrlrequestupdate\": [{\"id\": 1, \"requestid\": 41}, {\"id\": 2, \"requestid\": 57}],"));
        BillMatchRule rule = new BillMatchRule();
        rule.setId(33L);
        rule.setSystemId(7L);
        MatchMapping currency = new MatchMapping();
        currency.setDimId(103L);
        currency.setBizProp("currency.name");
        // Dimension 103 is matched through the bill's "currency.name" prop by member name.
        currency.setMatchPropType(MatchPropType.NAME);
        rule.setMappings(List.of(currency));
        List<ControlExecuteParam> params = new ArrayList<>();
        for (String name : new String[]{"Dollar", "Yuan", "Euro"}) {
            // Bill ids follow the list size, giving 1, 2 and 3 for Dollar, Yuan and Euro.
            ControlExecuteParam param = param(7, params.size() + 1, 1301L, "10");
            param.setMatchRule(rule);
            param.getBillBizInfo().setBizProps(List.of(new BizProps("currency.name", name)));
            params.add(param);
        }
        ControlContext context = new ControlContext();
        context.setPlanExecuteOpType(PlanExecuteOpType.WRITE);

        // The context starts empty. The first processor loads rule 33's system 7 and the request
        // id, and the second then maps each bill's currency name.
        new ControlContextFillBackPostProcessor().postProcess(context, params);
        new BizCurrencyFillBackPostProcessor().postProcess(context, params);

        assertEquals("Sys", context.getSystem(7L).getName());
        assertEquals(57L, context.getCurrentMinRequestId());
        // Dollar maps to 2 and Yuan to 1. Euro has no currency, so its id stays null and no error
        // is raised.
        assertEquals(Arrays.asList(2L, 1L, null), params.stream().map(ControlExecuteParam::getBizCurrencyId).collect(Collectors.toList()));
    }

    /**
     * A pre-occupation of a Sales bill in January on detail report 820 (taken as a detail table of a 2026 report):
     * it matched row 8201 (contract C-1) and the same-dimension row 8203, and only 8203 matched the contract number
     * that subject Sales is controlled by (a period control type may be given).
     */
    private static ControlContext detailContext(PeriodControlStrategyType periodControl, boolean contractMatched) throws Exception {
        Store.clear();
        // Setting maintable to 0 makes report 820 a detail table. The remark replacement adds the
        // empty detail fields to every entry that holds that exact remark text.
        Launcher.load(IOUtils.toString(ControlParamPostProcessorsTest.class.getResourceAsStream("detail.json"), StandardCharsets.UTF_8)
                .replace("\"maintable\": \"1\"", "\"maintable\": \"0\"")
                // the detail entry's other detail fields, empty
                .replace("\"remark\": \"\",", "\"remark\": \"\", \"opusertype\": \"\", \"opusername\": \"\", \"bankcate\": 0, \"contractname\": \"\","
                        + " \"plandate\": \"2026-01-01\", \"bankaccount\": 0, \"businesspartner\": 0,"));
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        List<ReportData> rows = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(820L).getReportDataList();
        // Every row is moved onto report period 1100, which the assertions show is the period the
        // summed row lands on.
        rows.forEach(row -> row.setReportPeriodId(1100L));
        ControlContext context = new ControlContext();
        context.addSystem(system);
        context.setPlanExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        ControlStrategy strategy = new ControlStrategy();
        strategy.setId(60L);
        strategy.setSystemId(7L);
        strategy.setPeriodControlStrategyType(periodControl);
        ReportType monthly = new ReportType();
        monthly.setReportTypeId(300L);
        strategy.setReportType(List.of(monthly));
        ApplyReportOrg org = new ApplyReportOrg();
        org.setReportOrgId(1001L);
        strategy.setApplyReportOrgs(List.of(org));
        ControlStrategyDetail sales = new ControlStrategyDetail();
        sales.setSubjectId(1301L);
        // Subject 1301 is controlled by detail dimension 202, the dimension whose bitmap value
        // picks the row below.
        sales.setDetailDimIds(List.of(202L));
        strategy.setControlStrategyDetails(List.of(sales));
        context.addControlStrategy(List.of(strategy));

        ControlExecuteParam param = param(7, 1, 1301L, "10");
        param.setReportOrgId(1001L);
        param.setReportTypeId(300L);
        // The param starts on row 0 (8201) as its data and match, with row 2 (8203) as the
        // same-dimension row.
        param.setReportData(rows.get(0));
        param.setDimensionInfoBean(DimensionInfoHelper.getDimensionInfoBean(rows.get(0)));
        param.getMatchedReportDataList().add(rows.get(0));
        param.getMatchedSameReportDataList().add(rows.get(2));
        if (contractMatched) {
            // Putting 8203 under dimension 202 marks that row as the one matching the controlled
            // contract.
            param.getDetailDimBitMap().addValue(202L, 8203L);
        }
        context.setControlExecuteParamList(new ArrayList<>(List.of(param)));
        return context;
    }

    private static List<String> validated(ControlContext context) {
        // validate edits the param inside the context, so the state is read back from the context
        // afterwards.
        new MatchInfoReportDataSelectorControlExecuteStrategy(new PlanControlBase(context, new ControlResult())).validate();
        ControlExecuteParam param = context.getControlExecuteParamList().get(0);
        List<String> seen = new ArrayList<>(List.of("data " + param.getReportData().getId() + " same "
                + bills(param.getMatchedSameReportDataList()) + " matched " + bills(param.getMatchedReportDataList())));
        // A row with an id above 9000 is printed as "new", so the assertion does not depend on the
        // id generated for an added row.
        param.getOptionalMaybeNeedReportDataList().forEach(rd -> seen.add("optional " + (rd.getId() > 9000 ? "new" : rd.getId())
                + " " + rd.getDimValList() + " " + rd.getPlanAmt().intValue()));
        return seen;
    }

    /**
     * This overload of bills lists report row ids in the collection's order.
     */
    private static List<Long> bills(Collection<ReportData> rows) {
        return rows.stream().map(ReportData::getId).collect(Collectors.toList());
    }

    /** Job 117 (detail row selector and current-period fill): on pre-occupation the row that matched the controlled
     * contract becomes the param's row, and for a strategy that controls the whole report period its child-period rows
     * of that contract are summed into a new row on the report period; a write prefers the row the bill still holds. */
    @Test
    void detailRowIsChosenAndItsPeriodFilled() throws Exception {
        // With the contract matched, 8201 and 8203 swap roles. 8201 stays optional with plan 100,
        // and a new row for contract C-3 on period 1100 carries plan 30.
        assertEquals(List.of("data 8203 same [8201] matched [8203]", "optional 8201 [1001, 1201, 1101, 1301, C-1] 100",
                "optional new [1001, 1201, 1100, 1301, C-3] 30"), validated(detailContext(null, true)));
        // a strategy that controls each detail period adds no sum row
        assertEquals(List.of("data 8203 same [8201] matched [8203]", "optional 8201 [1001, 1201, 1101, 1301, C-1] 100"),
                validated(detailContext(PeriodControlStrategyType.DETAIL_PERIOD_CONTROL, true)));
        // no row matched the contract: the param keeps its row and is no longer an accurate match
        ControlContext context = detailContext(null, false);
        // With no bitmap entry, the starting assignment is kept unchanged.
        assertEquals(List.of("data 8201 same [8203] matched [8201]"), validated(context));
        // Compared as a boolean, the flag must be false.
        assertEquals(false, context.getControlExecuteParamList().get(0).isAccurateMatch());

        // an actual write takes the row with more available amount, unless the bill still holds an amount on another one
        context = detailContext(null, false);
        // A write with no execute plan for bill 1 keeps 8201.
        context.setPlanExecuteOpType(PlanExecuteOpType.WRITE);
        assertEquals(List.of("data 8201 same [8203] matched [8201]"), validated(context));
        context = detailContext(null, false);
        context.setPlanExecuteOpType(PlanExecuteOpType.WRITE);
        // Bill 1 already wrote 10 on row 8203, so the write moves to 8203 and 8201 becomes
        // optional.
        Launcher.load("{\"fpm_executeplan\": [{\"id\": 70, \"bodysys\": {\"id\": 7}, \"bizbillid\": 1, \"billbizetype\": {\"id\": \"cas_paybill\"},"
                + " \"planexecuteop\": \"write\", \"deleteflag\": false, \"realamt\": 10, \"reportdataid\": 8203, \"matchedreportdataids\": \"8203\"}]}");
        assertEquals(List.of("data 8203 same [8201] matched [8203]", "optional 8201 [1001, 1201, 1101, 1301, C-1] 100"), validated(context));
    }
}
