package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * The eventual-consistency sync of changed or discarded pay bills into the in/out collection records, called as the
 * platform calls a registered DTX service. Collected records: 1 from bill 900 (synced 2026-01-01), 2 from bill 901
 * (synced 2026-06-01); bill 902 has none. The smart collection scheme maps amount and bill number of audited bills.
 */
class FpmETLSyncDataServiceTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        try (InputStream in = getClass().getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
            Launcher.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ECGlobalSession.getCalls().clear();
        ECGlobalSession.addService("FpmETLSyncDataService", new FpmETLSyncDataService());
    }

    /** Registers the sync of bills 900-902 operated on 2026-03-01, as the source application does. */
    private static void sync(String operateType) throws Exception {
        CommonParam param = new CommonParam();
        param.put("__ENTITY_TYPE", "cas_paybill");
        param.put("__OPERATE_TYPE", operateType);
        param.put("__OPERATE_TIME", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"));
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (long id = 900L; id <= 902L; id++) {
            Map<String, Object> item = new HashMap<>();
            item.put("__KEY_DATA_ID", id);
            item.put("__KEY_VERSION", 3);
            dataList.add(item);
        }
        param.put("__DATA", dataList);
        ECGlobalSession.register("tmc", "fpm", "FpmETLSyncDataService", param);
    }

    /**
     * Job 38 (update): the record whose sync is older than the operation is collected again and the update sync is
     * registered for its bill only; the record synced later keeps its values.
     */
    @Test
    @SuppressWarnings("unchecked")
    void updateRecollectsOlderRecords() throws Exception {
        sync("UPDATE");
        DynamicObject older = Store.get("fpm_inoutcollect", 1L);
        assertEquals(0, new BigDecimal("30.5").compareTo(older.getBigDecimal("amount")));
        assertEquals("P1", older.getString("description"));
        assertEquals("2026-03-01", new SimpleDateFormat("yyyy-MM-dd").format(older.getDate("synctime")));
        assertEquals(0, new BigDecimal("5").compareTo(Store.get("fpm_inoutcollect", 2L).getBigDecimal("amount")));
        assertEquals(2, Store.all("fpm_inoutcollect").size());

        Object[] update = ECGlobalSession.getCalls().get(ECGlobalSession.getCalls().size() - 1);
        assertEquals("FpmETLUpdateDataService", update[2]);
        List<Map<String, Object>> updated = (List<Map<String, Object>>) ((CommonParam) update[3]).get("__DATA");
        assertEquals(1, updated.size());
        assertEquals(900L, updated.get(0).get("__KEY_DATA_ID"));
        assertEquals(3, updated.get(0).get("__KEY_VERSION"));
    }

    /** Job 38 (discard): only the record synced before the operation is abandoned. */
    @Test
    void discardAbandonsOlderRecords() throws Exception {
        sync("DISCARD");
        assertTrue(Store.get("fpm_inoutcollect", 1L).getBoolean("abandonstatus"));
        assertTrue(Store.get("fpm_inoutcollect", 1L).getBoolean("discard"));
        assertFalse(Store.get("fpm_inoutcollect", 2L).getBoolean("abandonstatus"));
        assertEquals(1, ECGlobalSession.getCalls().size());
    }
}
