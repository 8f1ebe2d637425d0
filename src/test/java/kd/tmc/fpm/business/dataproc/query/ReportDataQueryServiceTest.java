package kd.tmc.fpm.business.dataproc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Report data queries over plan system 7: R1 (rows 8001 S1 plan 100, 8002 S2 plan 50), R2 (8011 S1 plan 70) and
 * the sub report of R1 (8021, not a main table row). Data: src/test/resources/kd/tmc/fpm/business/dataproc.
 */
class ReportDataQueryServiceTest {

    private static String data;

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static String data() throws IOException {
        if (data == null) {
            try (InputStream in = ReportDataQueryServiceTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Object results) {
        return ((List<ReportDataQueryResult>) results).stream().map(ReportDataQueryResult::getId).sorted().collect(Collectors.toList());
    }

    /** Job 84: rows of the query object's members, over all systems; the main-table flag leaves out sub report rows. */
    @Test
    void queryReportDataForAllSystem() throws Exception {
        Launcher.load(data());
        IReportDataQueryService service = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        String members = "\"dimIdList\": [{\"id\": 104, \"systemId\": 7, \"dimType\": \"SUBJECTS\"},"
                + " {\"id\": 101, \"systemId\": 7, \"dimType\": \"ORG\"}], \"dimValList\": [[1301], [1001, 1002]]";
        assertEquals(List.of(8001L, 8011L, 8021L), ids(service.queryReportDataForAllSystem(
                JSON.parseObject("{" + members + "}", ReportDataQueryObject.class))));
        assertEquals(List.of(8001L, 8011L), ids(service.queryReportDataForAllSystem(
                JSON.parseObject("{" + members + ", \"mainTable\": true}", ReportDataQueryObject.class))));
    }

    /** Job 84: a query object by report and row ids, and the consumer form answering report data. */
    @Test
    void queryReportDataByObject() throws Exception {
        Launcher.load(data());
        IReportDataQueryService service = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        assertEquals(List.of(8002L), ids(service.queryReportData(
                JSON.parseObject("{\"reportIdS\": [800], \"idList\": [8002, 8011]}", ReportDataQueryObject.class))));
        List<Long> ids = service.queryReportData(q -> q.setReportOrgIds(new ArrayList<>(List.of(1002L)))).stream()
                .map(rd -> rd.getId()).collect(Collectors.toList());
        assertEquals(List.of(8011L), ids);
    }

    /** Job 86: cells of the cube for the asked members and metric, one result per member combination. */
    @Test
    void queryReportDataByShrek() throws Exception {
        Launcher.load(data());
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L);
        ShrekReportDataQueryDTO query = new ShrekReportDataQueryDTO();
        query.setSystem(system);
        List<Dimension> dims = new ArrayList<>();
        List<List<Object>> values = new ArrayList<>();
        for (Dimension dim : system.getMainDimList()) {
            dims.add(dim);
            values.add(new ArrayList<>(dim.getId() == 101L ? List.of(1001L) : dim.getId() == 102L ? List.of(1101L)
                    : dim.getId() == 103L ? List.of(1201L) : dim.getId() == 104L ? Arrays.asList(1301L, 1302L) : List.of(1401L)));
        }
        query.setDimIdList(dims);
        query.setDimValIdList(values);
        query.setEffectFlag(true);
        List<ReportDataQueryResult> results = new ReportDataQueryService().queryReportDataByShrek(query);
        assertEquals(2, results.size());
        ReportDataQueryResult s2 = results.stream().filter(r -> r.getDimValList().contains(1302L)).findFirst().get();
        assertEquals(0, new BigDecimal("50").compareTo(s2.getPlanAmt()));
        assertTrue(s2.getDimValList().containsAll(List.of(1001L, 1101L, 1201L)));
    }

    /**
     * Job 87: an adjustment query with a detail-dimension filter gives each main entry once, so the top size counts
     * entries: bill ADJ1 has two main entries, each with one detail row of contract C1.
     */
    @Test
    void queryAdjustDataByDetailDimKeepsEachEntryOnce() throws Exception {
        Launcher.load(data());
        Store.get("fpm_reportplan_adjust", 700L).getDynamicObjectCollection("detail_entryentity")
                .forEach(row -> row.set("detail_contract_no", "C1"));
        ReportAdjustDataQueryDTO query = JSON.parseObject("{\"reportIdS\": [700], \"idTopSize\": 2,"
                + " \"dimIdList\": [{\"id\": 150, \"systemId\": 7, \"dimType\": \"DETAILDIM\", \"detailDimType\": \"CONTRACT_NO\"}],"
                + " \"dimValList\": [[\"C1\"]]}", ReportAdjustDataQueryDTO.class);
        assertEquals(List.of(7001L, 7002L), ids(new ReportDataQueryService().queryReportAdjustDataByApi(query)));
    }

    /**
     * Job 84: a query split by metric gives one row per metric, each a copy of the stored row that keeps its status,
     * organisation and system.
     */
    @Test
    void splitRowsKeepTheStoredRowsStatusAndOrg() throws Exception {
        Launcher.load(data());
        List<ReportDataQueryResult> results = new ReportDataQueryService().queryReportData(JSON.parseObject(
                "{\"reportIdS\": [800], \"idList\": [8001], \"split\": true, \"metricMemberScope\": [1401]}", ReportDataQueryObject.class));
        assertEquals(1, results.size());
        ReportDataQueryResult row = results.get(0);
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimalValue()));
        assertEquals(ReportStatus.ENABLE, row.getReportStatus());
        assertEquals(1001L, row.getReportOrgId());
        assertEquals(7L, row.getSystemId());
    }
}
