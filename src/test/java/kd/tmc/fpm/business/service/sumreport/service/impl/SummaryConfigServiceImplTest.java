/*
 * Jobs 94-95: the summary parameter config of plan system 7 (summary node 1000 over orgs 1001 and 1002),
 * resolved for reports and systems, and snapshotted.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

/**
 * Each test reloads the sumplan fixture into a cleared store, so the copy and the disable done in
 * the first test do not reach the second.
 */
class SummaryConfigServiceImplTest {

    /**
     * JUnit creates a new instance for each test method by default, so the service is looked up
     * from the factory once per test.
     */
    private final ISummaryConfigService service = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/mvc/service/impl/sumplan.json"),
                StandardCharsets.UTF_8));
    }

    /** Org, parent, level and summary-node flag of each config node. */
    private static List<String> nodes(SumPlanParamConfig config) {
        // Renders each node as org, then parent after a less-than sign, then level, then " sum"
        // for a summary audit node. For example, root 1000 with no parent at level 1 reads
        // "1000<null L1 sum".
        return config.getConfigInfoList().stream().map(SumPlanParamConfigInfo.class::cast)
                .map(i -> i.getOrgMemberId() + "<" + i.getParentId() + " L" + i.getLevel() + (i.isSumAuditNode() ? " sum" : ""))
                .collect(Collectors.toList());
    }

    /** Job 94: a report not yet effective takes the system's newest config, by report or by system and report type; a
     * disabled config is passed over. */
    @Test
    void resolvesConfigOfReportAndSystem() throws Exception {
        // Report 5019 resolves to a tree with summary node 1000 at level 1 over orgs 1001 and 1002
        // at level 2.
        SumPlanParamConfig config = service.getSummaryParamConfig(5019L);
        assertEquals(List.of("1000<null L1 sum", "1001<1000 L2", "1002<1000 L2"), nodes(config));
        assertEquals(90L, service.getNewestEnableSummaryParamConfig(7L, 300L).getId());
        assertEquals(List.of(90L), service.loadSumConfigBySystems(List.of(7L), List.of(300L)).stream().map(SumPlanParamConfig::getId).collect(Collectors.toList()));
        // Report type 301 has no config under system 7, so the result is an empty list rather than
        // null.
        assertEquals(List.of(), service.loadSumConfigBySystems(List.of(7L), List.of(301L)));
        assertThrows(KDBizException.class, () -> service.getSummaryParamConfigWithoutNoneUpperSumOrg(4999L));

        // Config 90 is copied as id 95 and the original is then disabled. The lookup must now pass
        // over 90 and return 95.
        DynamicObject newer = Store.copy(Store.get("fpm_summaryconfig", 90L));
        newer.set("id", 95L);
        Store.put("fpm_summaryconfig", newer);
        Store.get("fpm_summaryconfig", 90L).set("enable", false);
        assertEquals(95L, service.getNewestEnableSummaryParamConfig(7L, 300L).getId());
    }

    /** Job 95: a snapshot copies the config's tree, is bound to reports and read back as a snapshot. */
    @Test
    void snapshotsConfigAndBindsIt() {
        // The snapshot is taken from config 90, the newest enabled one in the fresh fixture.
        Long snapshotId = service.generateSnapshot(service.getNewestEnableSummaryParamConfig(7L, 300L));
        SumPlanParamConfigSnapshot snapshot = service.getSummaryParamConfigSnapshot(snapshotId);
        assertEquals(List.of("1000<null L1 sum", "1001<1000 L2", "1002<1000 L2"), nodes(snapshot));
        // The flat list holds all three nodes in org order, and its first entry, root 1000, also
        // carries 1001 and 1002 as children.
        assertEquals(List.of(1000L, 1001L, 1002L), service.loadConfigInfoByIdList(List.of(snapshotId)).stream()
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList()));
        assertEquals(List.of(1001L, 1002L), service.loadConfigInfoByIdList(List.of(snapshotId)).get(0).getChildren().stream()
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList()));

        service.syncSnapshotToReport(snapshotId, List.of(5019L));
        // The binding is read straight from the report table with SQL, not through the service.
        try (DataSet dataSet = DB.queryDataSet("test", DBRoute.of("fpm"), "select fsummaryconfigsnpid from t_fpm_report where fid = 5019")) {
            assertEquals(snapshotId, dataSet.next().getLong("fsummaryconfigsnpid"));
        }
        // An empty report list is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> service.syncSnapshotToReport(snapshotId, List.of()));
        // A system with no config yields null rather than an exception.
        assertNull(service.getNewestEnableSummaryParamConfig(8L, 300L));
    }
}
