/*
 * Job 23: a plan system is backed up in background through the sys_copy_op operation of fpm_bodysysmanage.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Runs the backup task on system 100 through the launcher and reads the stored systems afterwards.
 */
class SystemBackupsTaskTest {

    @Test
    void systemCopiedInBackground() throws Exception {
        Store.clear();
        // The source system has apptype "old". The copy's apptype is checked against the page's
        // app below, so it cannot be inherited from the source.
        Object result = Launcher.run(SystemBackupsTask.class.getName(), null, "{\"fpm_bodysysmanage\": [{\"id\": 100, \"name\": \"Plan V1.0\", \"apptype\": \"old\"},"
                + " {\"id\": 101, \"name\": \"Cash V1.0\"}], \"fpm_dimension\": [{\"id\": 200, \"bodysystem\": {\"id\": 100}}],"
                + " \"bos_user\": [{\"id\": 1}]}", "{\"pageId\": \"p1\", \"systemId\": 100}");
        assertEquals(Map.of("progress", 100, "message", "执行完成", "customData", Map.of("success", true)), result);
        // The copy is appended after the two existing systems and is named with version V3.0,
        // while the source keeps V1.0.
        assertEquals(List.of("Plan V1.0", "Cash V1.0", "Plan V3.0"),
                Store.all("fpm_bodysysmanage").stream().map(s -> s.getString("name")).collect(Collectors.toList()));
        // The source's single dimension is copied for the new system, giving two dimension rows.
        assertEquals(2, Store.all("fpm_dimension").size());
        // the backup is of the product of the page's app
        assertEquals("fpm", Store.all("fpm_bodysysmanage").get(2).getString("apptype"));
    }
}
