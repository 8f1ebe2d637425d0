/*
 * Jobs 92-93: custom dimension slots (1-3) per plan system, kept in t_fpm_dim_seq; a system without rows
 * gets its slots from the extmem fields its reports already use.
 */
package kd.tmc.fpm.business.service.dimension.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class CustomDimSeqServiceImplTest {

    /** System 7 has custom dimensions 31-33 and a report whose extmem2 holds a member of 32; system 8 already has a row. */
    private static final String DATA = "{\"fpm_dimension\": [{\"id\": 31, \"basedata\": \"Custom\", \"bodysystem\": {\"id\": 7}},"
            + " {\"id\": 32, \"basedata\": \"Custom\", \"bodysystem\": {\"id\": 7}}, {\"id\": 33, \"basedata\": \"Custom\", \"bodysystem\": {\"id\": 7}},"
            + " {\"id\": 41, \"basedata\": \"Custom\", \"bodysystem\": {\"id\": 8}}],"
            + " \"fpm_member\": [{\"id\": 3201, \"dimension\": {\"id\": 32}}],"
            + " \"fpm_report\": [{\"id\": 800, \"bodysys\": {\"id\": 7}, \"maindimentry\": [{\"id\": 8001, \"extmem1\": 0, \"extmem2\": 3201, \"extmem3\": 0}]}],"
            + " \"$tables\": {\"t_fpm_dim_seq\": [{\"fid\": 41, \"fbodysystem\": 8, \"fseq\": 2}]}}";

    private final ICustomDimSeqService service = FpmServiceFactory.getBizService(ICustomDimSeqService.class);

    @BeforeEach
    void load() {
        Store.clear();
        DB.execute(DBRoute.of("fpm"), "delete from t_fpm_dim_seq");
        Launcher.load(DATA);
    }

    /** Job 92: the first read of a system derives its slots (used extmem2 kept, the rest lowest free); maps both ways. */
    @Test
    void loadsSlotMaps() throws Exception {
        assertEquals(Map.of(31L, 1, 32L, 2, 33L, 3), Launcher.run(CustomDimSeqServiceImpl.class.getName(), "loadCustomDimSeqMap", null, "7"));
        assertEquals(Map.of(7L, Map.of(1, 31L, 2, 32L, 3, 33L), 8L, Map.of(2, 41L)), service.loadSeqCustomDimMap(List.of(7L, 8L, 9L)));
        assertEquals(Map.of(41L, 2), service.loadCustomDimSeqMapByIds(List.of(41L)));
    }

    /** Job 92: a system with two custom dimensions whose reports use extmem3 keeps slot 3 and gives the other slot 1. */
    @Test
    void recoveredSlotAboveDimensionCount() {
        Store.remove("fpm_dimension", 33L);
        DynamicObject row = Store.get("fpm_report", 800L).getDynamicObjectCollection("maindimentry").get(0);
        row.set("extmem2", 0L);
        row.set("extmem3", 3201L);
        assertEquals(Map.of(31L, 1, 32L, 3), service.loadCustomDimSeqMap(7L));
    }

    /** Job 93: a freed slot is given to the next new dimension; a fourth dimension is refused. */
    @Test
    void assignsAndFreesSlots() {
        service.loadCustomDimSeqMap(7L);
        assertEquals(true, service.delCustomDimSeq(31L));
        assertEquals(1, service.addCustomDimSeq(34L, 7L));
        assertEquals(Map.of(1, 34L, 2, 32L, 3, 33L), service.loadSeqCustomDimMap(7L));
        KDBizException e = assertThrows(KDBizException.class, () -> service.addCustomDimSeq(35L, 7L));
        assertEquals("新增加的自定义维度“35”，超过最大允许数量。", e.getMessage());
    }
}
