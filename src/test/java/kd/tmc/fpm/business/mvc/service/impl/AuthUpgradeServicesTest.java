/*
 * Jobs 30 and 31: the import/export and collect-log permission upgrades run as the host runs them.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import launcher.Launcher;

class AuthUpgradeServicesTest {

    @SuppressWarnings("unchecked")
    private static List<String> grants(Class<?> service) throws Exception {
        List<String[]> grants = (List<String[]>) Launcher.run(service.getName(), null, null, null);
        return grants.stream().map(g -> String.join(" ", g)).collect(Collectors.toList());
    }

    /** Job 30: eighteen rows of form items gain import or export items; the empty separator rows grant nothing. */
    @Test
    void importAndExportItemsGranted() throws Exception {
        List<String> grants = grants(ImportAndExportAuthUpgradeService.class);
        assertEquals(18, grants.size());
        assertEquals("fpm_execbiasanalys 47150e89000000ac fpm_execbiasanalys 4730fc9f000004ae", grants.get(0));
        assertEquals("fpm_membersubject 47156aff000000ac fpm_membersubject 4730fc9f000003ae", grants.get(2));
    }

    /** Job 31: the view item of the collect log maps onto the log collect-log form. */
    @Test
    void collectLogViewMapped() throws Exception {
        assertEquals(List.of("fpm_collectlog 47150e89000000ac fpm_log_collectlog 47150e89000000ac"),
                grants(CollectLogAuthUpgradeService.class));
    }
}
