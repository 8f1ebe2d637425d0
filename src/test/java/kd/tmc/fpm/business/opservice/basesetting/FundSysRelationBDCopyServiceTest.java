/*
 * Job 17: copying fund plan systems with their base data (dimensions, members, templates, check rules,
 * summary configs),
 * the references of the copies pointed at the copies.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Runs the copy operation over systems 100 and 101, then finds each copied object by its unchanged
 * number or name and checks that its references point at copies, not at the originals.
 */
class FundSysRelationBDCopyServiceTest {

    /**
     * System 100 owns one row of each kind of base data; system 101 has an empty name and nothing
     * else. Members 300 and 301 form a parent chain, and check rule 500 refers to template 400,
     * dimension 200 and member 301.
     */
    private static final String DATA = "{\"fpm_bodysysmanage\": [{\"id\": 100, \"name\": \"Plan V1.0\", \"apptype\": \"old\", \"shrekdatakey\": \"k\"},"
            + " {\"id\": 101, \"name\": \"\", \"apptype\": \"old\"}],"
            + " \"fpm_dimension\": [{\"id\": 200, \"number\": \"D\", \"bodysystem\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"}}],"
            + " \"fpm_member\": [{\"id\": 300, \"number\": \"M1\", \"bodysystem\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"}, \"dimension\": {\"id\": 200, \"_entity\": \"fpm_dimension\"}},"
            + "  {\"id\": 301, \"number\": \"M2\", \"bodysystem\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"}, \"parent\": {\"id\": 300, \"_entity\": \"fpm_member\"}}],"
            + " \"fpm_template\": [{\"id\": 400, \"number\": \"T\", \"model\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"}, \"dimsettingentry\": [{\"id\": 401}]}],"
            + " \"fpm_reportcheckrule\": [{\"id\": 500, \"name\": \"R\", \"enable\": \"1\", \"bodysysmanage\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"},"
            + "  \"templaterange\": [{\"fbasedataid\": {\"id\": 400, \"_entity\": \"fpm_template\"}}],"
            + "  \"entryentity\": [{\"dimension\": {\"id\": 200, \"_entity\": \"fpm_dimension\"}, \"mulmembers\": [{\"fbasedataid\": {\"id\": 301, \"_entity\": \"fpm_member\"}}]}]}],"
            + " \"fpm_summaryconfig\": [{\"id\": 600, \"number\": \"C\", \"bodysys\": {\"id\": 100, \"_entity\": \"fpm_bodysysmanage\"}}],"
            + " \"bos_user\": [{\"id\": 1}]}";

    /**
     * Returns the single row of the entity, other than oldId, whose key field equals the
     * original's. It fails unless exactly one such row exists: with none, orElseThrow throws, and
     * with two or more the reduce yields null, which the stream rejects.
     */
    private static DynamicObject copyOf(String entity, long oldId, String key) {
        String value = Store.get(entity, oldId).getString(key);
        return Store.all(entity).stream().filter(o -> !o.getPkValue().equals(oldId) && value.equals(o.getString(key)))
                .reduce((a, b) -> null).orElseThrow();
    }

    @Test
    void systemsCopiedWithTheirBaseData() throws Exception {
        Store.clear();
        Launcher.run(FundSysRelationBDCopyService.class.getName(), "sys_copy_op", DATA, "{\"appid\": \"fpm\"}");
        // Rows 0 and 1 are the sources, so indices 2 and 3 are the copies of 100 and 101, in that
        // order.
        List<DynamicObject> systems = Store.all("fpm_bodysysmanage").subList(2, 4);
        // The copy is named Plan V3.0, takes product fpm with value 1 from the app id, is marked
        // manual, and its shrekdatakey ends up empty rather than carrying k.
        assertEquals("Plan V3.0 fpm 1 manual ", systems.get(0).getString("name") + " " + systems.get(0).getString("apptype") + " "
                + systems.get(0).getString("apptypevalue") + " " + systems.get(0).getString("source") + " " + systems.get(0).getString("shrekdatakey"));
        // An empty source name gives a copy with no name at all.
        assertEquals(null, systems.get(1).getString("name"));
        Object newSystem = systems.get(0).getPkValue();
        DynamicObject m1 = copyOf("fpm_member", 300, "number");
        DynamicObject m2 = copyOf("fpm_member", 301, "number");
        // Both copied members point at the new system, and M2's parent is M1's copy rather than
        // member 300.
        assertEquals(List.of(newSystem, newSystem, m1.getPkValue()), List.of(m1.get("bodysystem.id"), m2.get("bodysystem.id"), m2.get("parent.id")));
        // M1's dimension reference is remapped to the copy of dimension 200.
        assertEquals(copyOf("fpm_dimension", 200, "number").getPkValue(), m1.get("dimension.id"));
        DynamicObject rule = copyOf("fpm_reportcheckrule", 500, "name");
        DynamicObject template = copyOf("fpm_template", 400, "number");
        assertEquals(newSystem, template.get("model.id"));
        // The rule's system, template range and member list are all remapped to the copies.
        assertEquals(List.of(newSystem, template.getPkValue(), m2.getPkValue()),
                List.of(rule.get("bodysysmanage.id"), rule.get("templaterange.fbasedataid.id"), rule.get("entryentity.mulmembers.fbasedataid.id")));
        // the copies' entry rows are new rows, with ids of their own
        DynamicObject sourceRule = Store.get("fpm_reportcheckrule", 500L);
        // Row ids of the source template's dimension entry and of both of the source rule's
        // entries.
        Set<Object> sourceRowIds = Set.of(401L, sourceRule.get("templaterange.id"), sourceRule.get("entryentity.id"));
        assertTrue(Stream.of(template.get("dimsettingentry.id"), rule.get("templaterange.id"), rule.get("entryentity.id"))
                .noneMatch(sourceRowIds::contains));
        assertEquals(newSystem, copyOf("fpm_summaryconfig", 600, "number").get("bodysys.id"));
        // The new system ends with two inspection configs, though the fixture holds none.
        assertEquals(2, Store.all("fpm_inspection_config").stream().filter(c -> newSystem.equals(c.get("bodysys.id"))).count());
    }

    /** An app id that names no product leaves the product of the source system. */
    @Test
    void unknownAppIdKeepsSourceProduct() throws Exception {
        Store.clear();
        Launcher.run(FundSysRelationBDCopyService.class.getName(), "sys_copy_op", DATA, "{\"appid\": \"xyz\"}");
        // An app id that names no product leaves both copies with the source product old.
        assertEquals(List.of("old", "old"), Store.all("fpm_bodysysmanage").subList(2, 4).stream()
                .map(s -> s.getString("apptype")).collect(Collectors.toList()));
    }
}
