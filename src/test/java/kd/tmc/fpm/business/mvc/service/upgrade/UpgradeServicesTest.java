/*
 * Jobs 28 and 29: the permission upgrades run as the host runs them and grant the listed items.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import launcher.Launcher;

class UpgradeServicesTest {

    @SuppressWarnings("unchecked")
    static List<String> grants(Class<?> service) throws Exception {
        List<String[]> grants = (List<String[]>) Launcher.run(service.getName(), null, null, null);
        return grants.stream().map(g -> String.join(" ", g)).collect(Collectors.toList());
    }

    /** Job 28: every form gets its operation items, granted to holders of the view item on the same form. */
    @Test
    void opAuthUpgradeGrantsOperationItems() throws Exception {
        List<String> grants = grants(OpAuthUpgradeService.class);
        assertEquals(35, grants.size());
        assertEquals("fpm_member 47150e89000000ac fpm_member 47160c2b000000ac", grants.get(0));
        assertEquals("fpm_template 47150e89000000ac fpm_template 5+U=I5YY55HZ", grants.get(17));
        assertEquals("fpm_report_process 47150e89000000ac fpm_report_process 5+TYO08T0CYI", grants.get(34));
    }

    /** Job 29: the summary report form gains its delete item. */
    @Test
    void sumReportGainsDeleteItem() throws Exception {
        assertEquals(List.of("fpm_reportplansum 47150e89000000ac fpm_reportplansum 4715e1f1000000ac"),
                grants(FpmSumReportAppendDeletePermUpgradeService.class));
    }
}
