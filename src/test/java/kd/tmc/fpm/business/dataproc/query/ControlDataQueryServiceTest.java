package kd.tmc.fpm.business.dataproc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * The deprecated control data queries. R1 (report 800: rows 8001, 8002) has the sub report 802 (row 8021) whose
 * parent template is R1's template, in the same org and period; R2 (801: row 8011) stands alone.
 */
class ControlDataQueryServiceTest {

    @SuppressWarnings("unchecked")
    private static List<Long> run(String method, String argument) throws Exception {
        Store.clear();
        String data;
        try (InputStream in = ControlDataQueryServiceTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<ReportDataQueryResult> results = (List<ReportDataQueryResult>) Launcher.run(ControlDataQueryService.class.getName(),
                method, data, argument);
        return results.stream().map(ReportDataQueryResult::getId).sorted().collect(Collectors.toList());
    }

    /** Job 88: a report's data together with its sub reports' and its parent's. */
    @Test
    void queryRelationData() throws Exception {
        assertEquals(List.of(8001L, 8002L, 8021L), run("queryRelationData", "800"));
        assertEquals(List.of(8001L, 8002L, 8021L), run("queryRelationData", "802"));
        assertEquals(List.of(8011L), run("queryRelationData", "801"));
    }
}
