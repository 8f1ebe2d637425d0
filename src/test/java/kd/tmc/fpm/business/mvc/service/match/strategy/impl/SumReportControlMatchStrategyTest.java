/*
 * Tests the summary-org strategy on the sumplan.json fixture, where org 1000 is the parent of orgs
 * 1001 and 1002. The strategy is built on a PlanControlBase of match infos and groups.
 * getMatchInfoList adds the summary orgs above each info's report org. getGroupReportDataList
 * joins the effective summary rows of those orgs into the report org's group and drops summary
 * orgs from infos that have no group. The second test first rewrites the fixture so summary report
 * 5029 holds three rows that differ in subject and effect flag.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import launcher.Launcher;
import launcher.PlanControlBase;

class SumReportControlMatchStrategyTest {

    /** Job 118 (summary org strategy): each match info also looks at the summary orgs above its report org. */
    @Test
    void addsParentOrgsAsSummaryOrgs() throws Exception {
        Store.clear();
        // org 1000 is the parent of orgs 1001 and 1002
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        List<MatchInfo> infos = new ArrayList<>();
        // Org 1001 is given first and its parent 1000 second; the results are read back in this
        // order.
        for (long org : new long[]{1001L, 1000L}) {
            MatchInfo info = new MatchInfo();
            info.setFundPlanSystem(system);
            info.setReportOrgId(org);
            info.setPeriodMemIds(Set.of(1101L));
            infos.add(info);
        }
        List<MatchInfo> result = new SumReportControlMatchStrategy(new PlanControlBase(infos, new ArrayList<>())).getMatchInfoList(List.of());

        // The top org 1000 has no parent, so it gets an empty set.
        assertEquals(Set.of(1000L), result.get(0).getSumReportOrgIds());
        assertEquals(Set.of(), result.get(1).getSumReportOrgIds());
    }

    /** Job 118 (summary org data): the effective summary rows of the summary org, for the bill's subject, join the
     * report org's rows in one group; a match info whose org has no rows there loses its summary orgs. */
    @Test
    void summaryRowsJoinTheGroup() throws Exception {
        Store.clear();
        JSONObject data = JSON.parseObject(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
        JSONArray reports = data.getJSONArray("fpm_report");
        // The first main row of the first report is the template every summary row is made from.
        JSONObject row = reports.getJSONObject(0).getJSONArray("maindimentry").getJSONObject(0);
        JSONArray sumRows = new JSONArray();
        JSONArray details = new JSONArray();
        // summary report 5029 of org 1000: Sales (effective), Rent (effective), Sales (not effective)
        Object[][] values = {{5951L, 1301L, "1"}, {5952L, 1302L, "1"}, {5953L, 1301L, "0"}};
        for (Object[] v : values) {
            // Each summary row starts from the template's fields; id, org, subject and effect flag
            // are then overwritten.
            JSONObject sumRow = (JSONObject) row.clone();
            sumRow.put("id", v[0]);
            sumRow.put("orgmem", 1000L);
            sumRow.put("subjectmem", v[1]);
            sumRow.put("effectflag", v[2]);
            sumRows.add(sumRow);
            // Each row gets a detail entry linked by maindimdataid, whose id is the row id plus
            // 10, so 5951 gives 5961.
            details.add(JSON.parseObject("{\"id\": " + ((Long) v[0] + 10) + ", \"maindimdataid\": " + v[0] + ", \"remark\": \"\"}"));
        }
        // Finds report 5029 by id; get() throws if the fixture does not hold it.
        JSONObject sumReport = reports.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == 5029L).findFirst().get();
        sumReport.put("maindimentry", sumRows);
        sumReport.put("detailentry", details);
        Launcher.load(data.toJSONString());
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        List<ReportData> rows = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(5019L).getReportDataList();
        List<MatchInfo> infos = new ArrayList<>();
        for (long org : new long[]{1001L, 1002L}) {
            MatchInfo info = new MatchInfo();
            info.setFundPlanSystem(system);
            info.setReportOrgId(org);
            info.setPeriodMemIds(Set.of(1101L));
            // Both infos ask for subject 1301 and currency 1201 in period 1101, with summary org
            // 1000 already set.
            info.setSubjectId(1301L);
            info.setCurrencyId(1201L);
            info.addSumReportOrgId(1000L);
            infos.add(info);
        }
        // Only org 1001 has a group, so the info for 1002 finds no rows and loses its summary org.
        List<GroupReportData> groups = new SumReportControlMatchStrategy(new PlanControlBase(infos,
                List.of(new GroupReportData(1001L, 1101L, new DimensionInfoBean(), rows)))).getGroupReportDataList(infos);

        assertEquals(1, groups.size());
        // 5801 and 5802 are the report org's own rows. Of the summary rows only 5951 joins: 5952
        // has subject 1302, and 5953 is not effective.
        assertEquals(List.of(5801L, 5802L, 5951L), groups.get(0).getReportDataList().stream().map(ReportData::getId).sorted()
                .collect(Collectors.toList()));
        assertEquals(Set.of(1000L), infos.get(0).getSumReportOrgIds());
        assertEquals(Set.of(), infos.get(1).getSumReportOrgIds());
    }

}
