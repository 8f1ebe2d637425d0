/*
 * Jobs 97-98: change records of org dimension members (fpm_org_memberchg_record), saved directly or
 * derived from members about to be saved.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;
import kd.tmc.fpm.business.mvc.service.dto.DimOrgChangeCheckDTO;
import launcher.Launcher;

class DimOrgMemberChangeRecordServiceImplTest {

    /** Org members 11 (under 1) and 12, and a subject member 21. */
    private static final String DATA = "{\"fpm_member\": [{\"id\": 1, \"number\": \"G\", \"name\": \"Group\", \"dimtype\": \"Org\"},"
            + " {\"id\": 11, \"number\": \"A\", \"name\": \"Unit A\", \"dimtype\": \"Org\", \"parent\": {\"id\": 1}, \"isleaf\": true, \"description\": \"old\"},"
            + " {\"id\": 12, \"number\": \"B\", \"name\": \"Unit B\", \"dimtype\": \"Org\", \"parent\": {\"id\": 1}, \"isleaf\": true},"
            + " {\"id\": 21, \"number\": \"S\", \"name\": \"Sales\", \"dimtype\": \"Subjects\"}]}";

    private final DimOrgMemberChangeRecordServiceImpl service = new DimOrgMemberChangeRecordServiceImpl();

    @BeforeEach
    void load() {
        Store.clear();
        Launcher.load(DATA);
    }

    /** The member as the save would bring it: a copy of the stored row with one field changed. */
    private static DynamicObject edited(long id, String field, Object value) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
        Store.get("fpm_member", id).getValues().forEach(member::set);
        member.set(field, value);
        return member;
    }

    private static List<String> records(Long orgMemberId) {
        return new DimOrgMemberChangeRecordServiceImpl().queryRecordByOrgMemberId(orgMemberId).stream()
                .map(r -> r.getOrgNumber() + " " + r.getOrgName() + " " + r.getParent()).collect(Collectors.toList());
    }

    /** Job 97: saved records (one or a batch) are found by their org member. */
    @Test
    void savesAndQueriesRecords() throws Exception {
        DimOrgMemberChangeRecord record = new DimOrgMemberChangeRecord();
        record.setRelOrgMember(11L);
        record.setOrgNumber("A0");
        record.setOrgName("Unit A0");
        record.setParent(1L);
        service.saveRecord(record);
        DimOrgMemberChangeRecord other = new DimOrgMemberChangeRecord();
        other.setRelOrgMember(12L);
        other.setOrgNumber("B0");
        service.batchSaveRecord(List.of(other));
        service.batchSaveRecord(List.of());
        @SuppressWarnings("unchecked")
        List<DimOrgMemberChangeRecord> found = (List<DimOrgMemberChangeRecord>) Launcher.run(DimOrgMemberChangeRecordServiceImpl.class.getName(),
                "queryRecordByOrgMemberId", null, "11");
        assertEquals(List.of("A0 Unit A0 1"), found.stream().map(r -> r.getOrgNumber() + " " + r.getOrgName() + " " + r.getParent()).collect(Collectors.toList()));
        assertEquals(List.of("B0 null 0"), records(12L));
        assertEquals(2, Store.all("fpm_org_memberchg_record").size());
    }

    /** Job 98: an org member whose fields change gets a record of its state before; unchanged and non-org members none. */
    @Test
    void recordsPriorStateOfChangedOrgMembers() {
        DimOrgChangeCheckDTO dto = new DimOrgChangeCheckDTO();
        dto.setNewData(List.of(edited(11L, "name", "Unit A new"), edited(12L, "name", "Unit B"), edited(21L, "name", "Sales new")));
        service.checkChangeAndSaveRecord(dto);
        assertEquals(List.of("A Unit A 1"), records(11L));
        assertEquals(List.of(), records(12L));
        assertEquals(1, Store.all("fpm_org_memberchg_record").size());
    }
}
