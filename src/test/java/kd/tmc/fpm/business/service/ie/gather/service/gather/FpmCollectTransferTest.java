/*
 * Runs the smart-collection transfer end to end against the in-memory store. The fixture gives
 * scheme 50, which maps a pay bill's amount and bill number onto collection records, plus two pay
 * bills and two existing collection records. The test builds the scheme and derives the query
 * fields from it. It then reads the bills into plain dynamic objects and passes them, with their
 * property map, to FpmCollectTransfer. Finally it checks the returned gather records and what was
 * written to the store.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import launcher.Launcher;

class FpmCollectTransferTest {

    /**
     * Bill 900 already has live record 1 (amount 10, description old), so it should be updated in
     * place. Bill 902's only record, 3, is abandoned, so a new record should be saved for it. Any
     * record with an id above 3 is therefore one the transfer created.
     */
    private static final String DATA = "{\"fpm_smartcollect\": [{\"id\": 50, \"number\": \"SC1\", \"name\": \"Pay collect\", \"enable\": \"1\","
            + "  \"sourcebill\": {\"id\": \"cas_paybill\", \"_entity\": \"bos_entityobject\", \"number\": \"cas_paybill\"}, \"linkentity\": \"cas_paybill\","
            + "  \"entry_fieldmapping\": [{\"id\": 51, \"targetfield\": \"amount\", \"valtype\": \"sourcefield\", \"sourcefield_tag\": \"amount\", \"sync\": true},"
            + "    {\"id\": 52, \"targetfield\": \"description\", \"valtype\": \"sourcefield\", \"sourcefield_tag\": \"billno\", \"sync\": true}]}],"
            + " \"cas_paybill\": [{\"id\": 900, \"billno\": \"P1\", \"amount\": 30.5}, {\"id\": 902, \"billno\": \"P3\", \"amount\": 9.0}],"
            + " \"fpm_inoutcollect\": ["
            + "  {\"id\": 1, \"sourcebill\": \"cas_paybill\", \"sourcebillid\": 900, \"sourcebillentryid\": 0, \"abandonstatus\": false, \"discard\": false, \"amount\": 10.0, \"description\": \"old\"},"
            + "  {\"id\": 3, \"sourcebill\": \"cas_paybill\", \"sourcebillid\": 902, \"sourcebillentryid\": 0, \"abandonstatus\": true, \"discard\": false, \"amount\": 1.0}]}";

    /** Job 101: a bill collected before is updated, a new one is saved; one whose earlier bill was abandoned is a repeat. */
    @Test
    void collectsSourceBills() {
        // Store is static and shared, so clearing it first keeps rows from other tests out of the
        // id filter below.
        Store.clear();
        Launcher.load(DATA);
        // get(0) relies on the converter returning the single scheme that the fixture defines for
        // id 50.
        IntelligentGatherScheme scheme = IEGatherSchemeDataConvert.getSmartCollectScheme(Set.of(50L)).get(0);
        // The query fields are derived from the scheme's mappings over the pay bill metadata, so
        // the read fetches the amount and billno that the mapping needs.
        Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, MetadataServiceHelper.getDataEntityType(scheme.getSourceBill()), null);
        DataSet rows = ORM.create().queryDataSet("test", scheme.getSourceBill(), String.join(",", attrs),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(900L, 902L))});
        // item1 holds the bill rows and item2 the property map used to read their fields; the
        // transfer takes both together.
        Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> bills = MetadateDealHelper.toPlainDynamicObject(rows, attrs, scheme);
        // A fixed timestamp lets the synctime written onto record 1 be compared exactly.
        Date syncTime = new Date(1767225600000L);

        List<GatherRecord> records = new FpmCollectTransfer(scheme, null, syncTime)
                .transfer(bills.item1.toArray(new DynamicObject[0]), bills.item2);

        // Each entry is the source bill id followed by the exec detail text; the expected order
        // follows the input order, 900 then 902.
        assertEquals(List.of("900 update-op：成功。", "902 save-op：成功。"), records.stream()
                .map(r -> r.getSourceBillId() + " " + r.getExecDetail()).collect(Collectors.toList()));
        DynamicObject updated = Store.get("fpm_inoutcollect", 1L);
        // compareTo is used so that a stored scale such as 30.50 still matches 30.5.
        assertEquals(0, updated.getBigDecimal("amount").compareTo(new BigDecimal("30.5")));
        assertEquals("P1", updated.getString("description"));
        assertEquals(syncTime, updated.getDate("synctime"));
        List<DynamicObject> added = Store.all("fpm_inoutcollect").stream().filter(b -> b.getLong("id") > 3).collect(Collectors.toList());
        assertEquals(1, added.size());
        assertEquals(902L, added.get(0).getLong("sourcebillid"));
        // The saved record for 902 is flagged as a repeat because the bill's earlier record was
        // abandoned.
        assertEquals("1", added.get(0).getString("repeatcollect"));
    }
}
