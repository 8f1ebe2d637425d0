/*
 * Checks single steps of control matching one at a time: the org and period step, the optional
 * dimension step, the detail dimension step, bill-field-to-member mapping, and two match result
 * validators. Before each test, report.json is reloaded and system 7, the rows of report 800 and a
 * fresh rule MR1 are kept in fields; matchInfo ties a match info to those fields. Two tests
 * instead load report 820 of detail.json through loadDetailReport, which replaces system and rows.
 * Steps take a match info and a list of groups, and validators take and return a ValidateResult.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.match.validate.impl.MatchResultDetailControlValidator;
import kd.tmc.fpm.business.mvc.service.match.validate.impl.MatchResultMatchRuleDimValidator;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import launcher.Launcher;

class ControlMatchStepsTest {

    /**
     * Reset by load before each test and replaced by loadDetailReport; helpers and steps read them
     * from here.
     */
    private FundPlanSystem system;

    private List<ReportData> rows;

    private BillMatchRule rule;

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8));
        system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        rows = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L).getReportDataList();
        // The rule number shows up in the expected error messages as MR1; the rule has no mappings
        // unless a test adds them.
        rule = new BillMatchRule();
        rule.setNumber("MR1");
        rule.setSystemId(7L);
    }

    /**
     * Builds the match info every step test starts from: the shared system and rule, one report
     * org and the given period member ids.
     */
    private MatchInfo matchInfo(long orgId, Set<Long> periods) {
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.setFundPlanSystem(system);
        matchInfo.setMatchRule(rule);
        matchInfo.setReportOrgId(orgId);
        matchInfo.setPeriodMemIds(periods);
        return matchInfo;
    }

    /** Job 118 (org and period step): the report's rows of the bill's org and period form the group. */
    @Test
    void orgAndPeriodMatch() {
        // The group has a null org and period and an empty dimension bean. The first call below
        // still selects rows, so the step picks by the match info's org and periods.
        List<GroupReportData> groups = List.of(new GroupReportData(null, null, new DimensionInfoBean(), rows));
        MatchResultInfo found = new ReportOrgAndPeriodControlMatch().match(matchInfo(1001L, Set.of(1101L)), groups);
        assertTrue(found.isSuccess());
        assertEquals(1, found.getGroupReportDataList().size());
        assertEquals(List.of(8001L, 8002L), found.getGroupReportDataList().get(0).getReportDataList().stream()
                .map(ReportData::getId).sorted().collect(Collectors.toList()));

        // Org 1002 has no rows in period 1101, so the result fails with a message that names the
        // system, rule, org and period by their names.
        MatchResultInfo none = new ReportOrgAndPeriodControlMatch().match(matchInfo(1002L, Set.of(1101L)), groups);
        assertFalse(none.isSuccess());
        assertEquals(MatchException.MatchErrorType.MATCH_NO_DATA, none.getMatchException().getMatchErrorType());
        assertEquals("体系“Sys”业务取数规则“MR1”业务单据对应编报主体“Org two”计划期间“Jan”无生效的资金计划，请检查计划编制情况。",
                none.getMatchException().getErrorMsg());
    }

    /** Job 118 (rule dimension validator): a matched row with a dimension the rule does not map is refused. */
    @Test
    void ruleMustMapEveryDimensionOfTheRow() {
        ControlContext context = new ControlContext();
        context.addSystem(system);
        List<MatchMapping> mappings = new ArrayList<>();
        // The rule maps dims 101 to 103 but not 104, which the rows carry and the message names as
        // Subjects.
        for (long dimId : new long[]{101L, 102L, 103L}) {
            MatchMapping mapping = new MatchMapping();
            mapping.setDimId(dimId);
            mappings.add(mapping);
        }
        rule.setMappings(mappings);
        MatchResult matchResult = new MatchResult();
        matchResult.setMatchRule(rule);
        matchResult.setMatchedReportDataList(rows);

        ValidateResult result = new MatchResultMatchRuleDimValidator(context).validate(new ValidateResult(matchResult));
        assertEquals("体系“Sys”业务取数规则“MR1”计划编制单据的维度多于业务取数规则的维度“Subjects”，请确认。",
                result.getMatchException().getErrorMsg());

        // The new mapping goes into the same list given to the rule, and the validator is expected
        // to pass once it is there.
        MatchMapping subject = new MatchMapping();
        subject.setDimId(104L);
        mappings.add(subject);
        assertNull(new MatchResultMatchRuleDimValidator(context).validate(new ValidateResult(matchResult)).getMatchException());
    }

    /** Job 118 (optional dimensions): a skippable value that finds rows narrows a copy of the group to them; values
     * that may not be skipped are left to the other steps. */
    @Test
    void optionalDimensionsNarrowOrDrop() {
        DimensionInfoBean orgPeriod = new DimensionInfoBean();
        orgPeriod.addDimensionInfo(101L, 1001L);
        orgPeriod.addDimensionInfo(102L, 1101L);
        GroupReportData group = new GroupReportData(1001L, 1101L, orgPeriod, rows);
        MatchInfo matchInfo = matchInfo(1001L, Set.of(1101L));
        // The value for dim 104 has member 1302 and flag true; the value for dim 103 has member
        // 1201 and flag false.
        matchInfo.setOptionalDimMatchValues(List.of(new MatchValue(system.getMainDimensionByDimensionId(104L), 1302L, true),
                new MatchValue(system.getMainDimensionByDimensionId(103L), 1201L, false)));

        MatchResultInfo result = new OptionEmptySkipDimControlMatch().match(matchInfo, List.of(group));

        GroupReportData narrowed = result.getGroupReportDataList().get(0);
        // Only 8002 is kept for member 1302.
        assertEquals(List.of(8002L), narrowed.getReportDataList().stream().map(ReportData::getId).collect(Collectors.toList()));
        // The narrowed group's bean gains 104 but not 103, whose flag is false. The last check
        // shows the input group's bean stays as it was.
        assertEquals(List.of(101L, 102L, 104L), narrowed.getDimensionInfoBean().getDimensionIdList());
        assertEquals(List.of(101L, 102L), group.getDimensionInfoBean().getDimensionIdList());
    }

    /** Job 118 (dimension members of a bill): a bill field left empty matches nothing, the other fields still match. */
    @Test
    void emptyBillFieldMatchesNothing() {
        MatchMapping period = new MatchMapping();
        period.setDimId(102L);
        period.setBizProp("period");
        period.setMatchPropType(MatchPropType.NAME);
        MatchMapping currency = new MatchMapping();
        currency.setDimId(103L);
        currency.setBizProp("currency");
        rule.setMappings(List.of(period, currency));
        BillBizInfo bill = new BillBizInfo();
        // The currency property is present with a null value, which is how a bill field left empty
        // is given.
        bill.setBizProps(List.of(new BizProps("period", "Jan"), new BizProps("currency", null)));
        // Starts with no periods; after processing it is expected to hold the period found by
        // name.
        MatchInfo matchInfo = matchInfo(1001L, new HashSet<>());
        DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();

        // Only dims 102 and 103 are registered. process takes a list of one param built from the
        // rule, the system, the bill and the match info as the business object.
        new DimensionMemberMappingManager().addDimensionId(102L).addDimensionId(103L)
                .process(List.of(builder.billMatchRule(rule).fundPlanSystem(system).billBizInfo(bill).businessDTO(matchInfo).build()));

        // The period mapping matches by NAME, so "Jan" resolves to member 1101; the null currency
        // leaves currencyId null without stopping the period from matching.
        assertEquals(Set.of(1101L), matchInfo.getPeriodMemIds());
        assertNull(matchInfo.getCurrencyId());
    }

    /** Report 820 of detail.json as a detail table (not the main table) whose rows lie in January of its 2026 report, so
     * January is a detail period of the report. */
    private void loadDetailReport() throws Exception {
        Store.clear();
        // Setting maintable to 0 makes report 820 load as a detail table rather than the main
        // table.
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/detail.json"), StandardCharsets.UTF_8)
                .replace("\"maintable\": \"1\"", "\"maintable\": \"0\""));
        system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        rows = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(820L).getReportDataList();
        // Every row gets report period 1100, which differs from the group period 1101 used below,
        // so the rows count as detail-period data.
        rows.forEach(row -> row.setReportPeriodId(1100L));
    }

    /** Job 118 (detail dimension step): only the detail rows whose contract number is the bill's stay; none gives an error. */
    @Test
    void detailDimensionNarrowsToMatchingRows() throws Exception {
        loadDetailReport();
        DimensionInfoBean orgPeriod = new DimensionInfoBean();
        orgPeriod.addDimensionInfo(101L, 1001L);
        orgPeriod.addDimensionInfo(102L, 1101L);
        MatchInfo matchInfo = matchInfo(1001L, Set.of(1101L));
        BillBizInfo bill = new BillBizInfo();
        bill.setBillNo("P1");
        matchInfo.setBillBizInfo(bill);
        // The group keeps org 1001 and period 1101 for every call below; only the detail values in
        // the match info change.
        GroupReportData group = new GroupReportData(1001L, 1101L, orgPeriod, rows);

        matchInfo.setDetailDimMatchValues(List.of(new MatchValue(system.getDetailDimensionByDetailType(DetailDimType.CONTRACT_NO), "C-3")));
        GroupReportData matched = new DetailDimControlMatch().match(matchInfo, List.of(group)).getGroupReportDataList().get(0);
        assertEquals(List.of(8203L), matched.getReportDataList().stream().map(ReportData::getId).collect(Collectors.toList()));
        assertNull(matched.getMatchException());

        matchInfo.setDetailDimMatchValues(List.of(new MatchValue(system.getDetailDimensionByDetailType(DetailDimType.CONTRACT_NO), "C-9")));
        // With C-9 the step still returns a group, which carries the exception instead of failing
        // the whole result.
        GroupReportData none = new DetailDimControlMatch().match(matchInfo, List.of(group)).getGroupReportDataList().get(0);
        assertEquals("业务单据“P1”体系“Sys”使用业务取数规则“MR1”匹配不到明细维度“Contract no”。", none.getMatchException().getErrorMsg());

        // rows on the report period itself are not detail-period data: the group passes unchanged
        rows.forEach(row -> row.setReportPeriodId(1101L));
        // assertSame checks that the very same group object comes back, not a copy.
        assertSame(group, new DetailDimControlMatch().match(matchInfo, List.of(group)).getGroupReportDataList().get(0));
    }

    /** Job 118 (detail control validator): a subject controlled by contract number needs a matched contract; an
     * optional dimension the match does not cover is refused first. */
    @Test
    void detailControlNeedsMatchedDetailDimensions() throws Exception {
        loadDetailReport();
        ControlContext context = new ControlContext();
        context.addSystem(system);
        context.setPlanExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        // Strategy CS of system 7 applies to report type 300 and org 1001, and controls subject
        // 1301 by detail dim 202.
        ControlStrategy strategy = new ControlStrategy();
        strategy.setId(60L);
        strategy.setName("CS");
        strategy.setSystemId(7L);
        ReportType monthly = new ReportType();
        monthly.setReportTypeId(300L);
        strategy.setReportType(List.of(monthly));
        ApplyReportOrg org = new ApplyReportOrg();
        org.setReportOrgId(1001L);
        strategy.setApplyReportOrgs(List.of(org));
        ControlStrategyDetail sales = new ControlStrategyDetail();
        sales.setSubjectId(1301L);
        sales.setDetailDimIds(List.of(202L));
        strategy.setControlStrategyDetails(List.of(sales));
        context.addControlStrategy(List.of(strategy));

        // The third row is validated on its own with an empty dimension bean; report type 300 ties
        // it to the strategy.
        ReportData row = rows.get(2);
        MatchResult matchResult = new MatchResult(row, new DimensionInfoBean());
        matchResult.setMatchRule(rule);
        matchResult.setReportTypeId(300L);
        BillBizInfo bill = new BillBizInfo();
        bill.setBillNo("P1");
        matchResult.setBillBizInfo(bill);

        // No value is matched for dim 202 yet, so the validator refuses and names that dimension.
        ValidateResult failed = new MatchResultDetailControlValidator(context).validate(new ValidateResult(matchResult));
        assertEquals("业务单据“P1”体系“Sys”控制策略“CS”匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度“Contract no”。",
                failed.getMatchException().getErrorMsg());
        // Recording one matched value for 202 is enough to pass.
        matchResult.getMatchedDetailDim().addValue(202L, row.getId());
        assertNull(new MatchResultDetailControlValidator(context).validate(new ValidateResult(matchResult)).getMatchException());

        // An optional dim 103 that the match result does not cover now gives the optional-control
        // error type, even though the detail check would pass.
        sales.setOptionalDimIds(List.of(103L));
        strategy.setId(61L);
        assertEquals(MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL,
                new MatchResultDetailControlValidator(context).validate(new ValidateResult(matchResult)).getMatchException().getMatchErrorType());
    }
}
