/*
 * Job 20: org dimension members take over the number and name of their source orgs; the change is logged,
 * and members not synced are dropped from the operation's success list.
 */
package kd.tmc.fpm.business.opservice.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Each test loads the five members, runs syncorginfo, and reads the operation result and member
 * fields back.
 */
class SyncOrgInfoServiceTest {

    /** Members 1 (its org renamed), 2 (org unchanged), 3 (org gone), 4 (member disabled), 5 (member expired, with
        an old result); the dimension serves the fund function, field fisbankroll of the orgs. */
    private static final String DATA = "{\"fpm_member\": ["
            + "{\"id\": 1, \"number\": \"OLD1\", \"name\": \"Old\", \"enable\": \"1\", \"sourceid\": 11, \"dimension\": {\"id\": 5, \"_entity\": \"fpm_dimension\"}, \"disabledate\": \"2099-12-31\"},"
            + " {\"id\": 2, \"number\": \"O2\", \"name\": \"Two\", \"enable\": \"1\", \"sourceid\": 12, \"dimension\": {\"id\": 5, \"_entity\": \"fpm_dimension\"}, \"disabledate\": \"2099-12-31\"},"
            + " {\"id\": 3, \"number\": \"O3\", \"name\": \"Three\", \"enable\": \"1\", \"sourceid\": 13, \"dimension\": {\"id\": 5, \"_entity\": \"fpm_dimension\"}, \"disabledate\": \"2099-12-31\"},"
            + " {\"id\": 4, \"number\": \"O4\", \"name\": \"Four\", \"enable\": \"0\", \"sourceid\": 14, \"disabledate\": \"2099-12-31\"},"
            + " {\"id\": 5, \"number\": \"O5\", \"name\": \"Five\", \"enable\": \"1\", \"sourceid\": 15, \"disabledate\": \"2001-12-31\", \"updateresult\": \"exception\", \"updatelog\": \"x\"}],"
            + " \"fpm_dimension\": [{\"id\": 5, \"basedatabiz\": {\"id\": 50, \"fnumber\": \"15\"}}],"
            + " \"bos_org_biz\": [{\"id\": 60, \"number\": \"15\", \"fieldname\": \"fisbankroll\"}],"
            + " \"bos_org\": [{\"id\": 11, \"number\": \"NEW1\", \"name\": \"New\", \"enable\": \"1\", \"fisbankroll\": true, \"structure\": []},"
            + " {\"id\": 12, \"number\": \"O2\", \"name\": \"Two\", \"enable\": \"1\", \"fisbankroll\": true, \"structure\": []}],"
            + " \"bos_user\": [{\"id\": 1}]}";

    /**
     * The launcher returns a map whose result entry holds the operation result; option is the
     * operation's option text, or null for the defaults.
     */
    private static OperationResult sync(String option) throws Exception {
        Store.clear();
        @SuppressWarnings("unchecked")
        Map<String, Object> out = (Map<String, Object>) Launcher.run("kd.tmc.fpm.business.opservice.dimension.SyncOrgInfoService",
                "syncorginfo", DATA, option);
        return (OperationResult) out.get("result");
    }

    /**
     * Number, name, update result and update log of one member, joined into a single string.
     */
    private static String member(long id) {
        DynamicObject m = Store.get("fpm_member", id);
        return m.getString("number") + " " + m.getString("name") + " " + m.getString("updateresult") + " " + m.getString("updatelog");
    }

    @Test
    void membersTakeOverTheirOrgs() throws Exception {
        // Only member 1, whose org changed, counts as a success; member 2 had nothing to sync, so
        // it is dropped from the list.
        assertEquals(List.of(1L), sync(null).getSuccessPkIds());
        // Member 1 takes NEW1 and New with an empty log; 2 is untouched; 3 is marked exception
        // because its org no longer exists; disabled 4 is skipped; expired 5 has its old result
        // and log cleared to empty.
        assertEquals(List.of("NEW1 New success ", "O2 Two null null", "O3 Three exception 组织已不存在", "O4 Four null null", "O5 Five  "),
                List.of(member(1), member(2), member(3), member(4), member(5)));
        // The change record keeps the member id, its old number and name, and the org's new name.
        assertEquals(List.of("1 OLD1 Old New"), Store.all("fpm_org_memberchg_record").stream()
                .map(r -> r.get("relorgmember") + " " + r.get("orgnumber") + " " + r.get("orgname") + " " + r.get("relbizorgname"))
                .collect(Collectors.toList()));
    }

    /** With syncing switched off the changed org is only noted, and nothing is renamed. */
    @Test
    void cancelledSyncRenamesNothing() throws Exception {
        // With cancel_sync_org_info set, no member counts as a success.
        assertEquals(List.of(), sync("{\"cancel_sync_org_info\": \"true\"}").getSuccessPkIds());
        // Member 1 keeps its old number and name, and no result or log is written.
        assertEquals("OLD1 Old null null", member(1));
        assertEquals(List.of(), Store.all("fpm_org_memberchg_record"));
    }
}
