/*
 * Job 113: a plan system is copied through the handler chain, each handler reporting progress to the backup task
 * (the copy itself is checked in depth by the job 17 test).
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.task.SystemBackupsTask;
import launcher.Launcher;

class FundSystemCopyExecutorTest {

    @Test
    void copiesSystemReportingProgress() {
        Store.clear();
        Launcher.load("{\"fpm_bodysysmanage\": [{\"id\": 100, \"name\": \"Plan V1.0\"}, {\"id\": 101, \"name\": \"Cash V1.0\"}],"
                + " \"fpm_dimension\": [{\"id\": 200, \"bodysystem\": {\"id\": 100}}], \"bos_user\": [{\"id\": 1}]}");
        SystemBackupsTask task = new SystemBackupsTask();
        new FundSystemCopyExecutor(100L, task).execute();
        assertEquals(90, task.getProgress());
        assertEquals(3, Store.all("fpm_bodysysmanage").size());
        assertEquals(2, Store.all("fpm_dimension").size());
    }
}
