/*
 * Job 19: saving org members derives their level, leaf and summary flags and default dates, updates the
 * parents, and rejects a parent below the member.
 */
package kd.tmc.fpm.business.opservice.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Each test saves bills over a stored member tree and reads the stored flags back.
 */
class OrgMemberSaveServiceTest {

    /**
     * Builds a member of system 9 and type Org, adding a parent reference only when parent is
     * non-null; extra is appended verbatim and must start with a comma.
     */
    private static String member(long id, Long parent, String extra) {
        return "{\"id\": " + id + ", \"bodysystem\": {\"id\": 9}, \"dimtype\": \"Org\""
                + (parent == null ? "" : ", \"parent\": {\"id\": " + parent + ", \"_entity\": \"fpm_member\"}") + extra + "}";
    }

    /**
     * The plain fpm_member list is what the store holds beforehand; the $bills list is what the
     * save operation receives.
     */
    private static void save(String stored, String bills) throws Exception {
        Store.clear();
        Launcher.run(OrgMemberSaveService.class.getName(), "save",
                "{\"fpm_member\": [" + stored + "], \"$bills\": {\"fpm_member\": [" + bills + "]}}", null);
    }

    /**
     * Joins level, isleaf, issum and sumtype; a field that was never set reads as null.
     */
    private static String flags(long id) {
        DynamicObject m = Store.get("fpm_member", id);
        Map<String, Object> v = m.getValues();
        return v.get("level") + " " + v.get("isleaf") + " " + v.get("issum") + " " + v.get("sumtype");
    }

    @Test
    void newMembersGetLevelsFlagsAndDates() throws Exception {
        save(member(1, null, ", \"isleaf\": true, \"issum\": false, \"level\": 1"),
                member(5, 1L, ", \"isleaf\": true") + "," + member(6, null, "") + "," + member(7, 6L, ""));
        // Parent 1 gains child 5, so it stops being a leaf and becomes a summary member.
        assertEquals("1 false true null", flags(1));
        // Member 5 gets level 2, one below its parent, and sumtype plus.
        assertEquals("2 true null plus", flags(5));
        assertEquals("1 false true plus", flags(6));
        // Member 7, whose parent 6 is saved in the same batch, is left without a level.
        assertEquals("null true false plus", flags(7));
        // Default enable and disable dates are filled in when the bill has none.
        assertEquals("1990-01-01", String.format("%tF", Store.get("fpm_member", 5L).getDate("enabledate")));
        assertEquals("2099-12-31", String.format("%tF", Store.get("fpm_member", 5L).getDate("disabledate")));
    }

    /** A member moved to the top leaves its old parent without children: the parent becomes a leaf again. */
    @Test
    void oldParentWithoutChildrenBecomesLeaf() throws Exception {
        save(member(1, null, ", \"isleaf\": false, \"issum\": true, \"level\": 1") + "," + member(2, 1L, ", \"level\": 2"),
                member(2, null, ", \"parent\": null, \"level\": 2"));
        // With no children left, member 1 turns back into a leaf and loses its summary flag.
        assertEquals("1 true false null", flags(1));
        assertEquals("1 null null null", flags(2));
    }

    /** A member moved to another parent leaves its old parent without children: the old parent becomes a leaf again. */
    @Test
    void oldParentWithoutChildrenBecomesLeafOnMove() throws Exception {
        save(member(1, null, ", \"isleaf\": false, \"issum\": true, \"level\": 1") + "," + member(2, 1L, ", \"level\": 2")
                        + "," + member(3, null, ", \"isleaf\": true, \"issum\": false, \"level\": 1"),
                member(2, 3L, ", \"level\": 2"));
        assertEquals("1 true false null", flags(1));
        // The new parent 3 stops being a leaf and becomes a summary member.
        assertEquals("1 false true null", flags(3));
    }

    @Test
    void parentBelowMemberRejected() {
        String tree = member(1, null, ", \"level\": 1") + "," + member(2, 1L, ", \"level\": 2") + "," + member(3, 2L, ", \"level\": 3");
        // Member 1 is given its own grandchild 3 as parent, which would form a cycle, so the save
        // throws.
        KDBizException e = assertThrows(KDBizException.class, () -> save(tree, member(1, 3L, ", \"level\": 1")));
        assertEquals("不能选择自身或者下级组织之一作为“上级组织”，请重新维护。", e.getMessage());
    }
}
