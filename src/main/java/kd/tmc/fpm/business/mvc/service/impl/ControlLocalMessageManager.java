/*
 * Keeps a per-route local message table that records control record ids together with a bill type.
 * Every public method first calls initTable, which creates the table and its primary key the first
 * time a route key is seen and remembers this in initMap. insertLocalTXRecord batch-inserts ids,
 * exists reports which ids have rows, and deleteLocalTxRecord removes them. The table name is the
 * prefix plus the route key with dots turned into underscores, and one shared instance comes from
 * getInstance.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ControlLocalMessageManager {

    /**
     * Created lazily inside the synchronized getInstance, so every caller shares one instance and
     * one initMap.
     */
    private static ControlLocalMessageManager instance;

    /**
     * Route keys whose table has been checked or created. A key is put here only after that step
     * succeeds, and nothing in this class ever removes it.
     */
    private final Map<String, Boolean> initMap = new HashMap<>();
    private static final String TABLE_NAME = "t_fpm_ctr_record_";
    /**
     * Both %s placeholders receive the table name. Inserts set only FID and FENTITYTYPE, so
     * FCREATE_TIME has no default and stays null.
     */
    private static final String CREATE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')"
            + "CREATE TABLE %s (FID BIGINT DEFAULT 0 NOT NULL," + "FENTITYTYPE VARCHAR(100) DEFAULT ' ' NOT NULL," + "FCREATE_TIME DATETIME);";

    /**
     * Adds a primary key on FID named PK_ plus the upper-cased table name, so inserting an id
     * already in the table fails.
     */
    private static final String PK_INDEX_SQL = "EXEC P_ALTERPK 'PK_%s', '%s', 'FID', '1'";

    private static final String INSERT_SQL = "insert into %s(FID, FENTITYTYPE) values(?, ?)";

    private static final String DELETE_SQL = "delete from %s where FID in (%s)";

    private static final String QUERY_SQL = "select fid from %s where FID in (%s)";

    private ControlLocalMessageManager() {
    }

    public static synchronized ControlLocalMessageManager getInstance() {
        if (instance == null) {
            instance = new ControlLocalMessageManager();
        }
        return instance;
    }

    /**
     * A null route key throws. A key already in initMap skips creation, and isInit is read here
     * without the lock, which is why doInitTable checks again.
     */
    public void initTable(String routeKey) {
        if (routeKey != null && !isInit(routeKey)) {
            doInitTable(routeKey);
        } else if (routeKey == null) {
            throw new KDBizException("Control local message Table init failed, route key is null.");
        }
    }

    public void insertLocalTXRecord(String routeKey, String billType, List<Long> ctrRecordList) {
        initTable(routeKey);
        // The table is still ensured for an empty id list, but nothing is written.
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }

        // One parameter row per id, of the form [id, billType], matching the two placeholders in
        // INSERT_SQL.
        List<Object[]> paramList = ctrRecordList.stream()
                .map(o -> new Object[]{o, billType}).collect(Collectors.toList());
        int[] result = DB.executeBatch(DBRoute.of(routeKey), getInsertSql(routeKey), paramList);
        if (result.length < 1) {
            throw new KDBizException("Local message record insert error");
        }
        long count = Arrays.stream(result).count();
        if (count != ctrRecordList.size()) {
            throw new KDBizException("Local message record insert error");
        }
    }

    public Map<Long, Boolean> exists(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return Collections.emptyMap();
        }

        Set<Long> dbIdList = new HashSet<>(16);
        // The ids are written straight into the IN clause; try-with-resources closes the DataSet
        // even when reading fails.
        try (DataSet ds = DB.queryDataSet(ControlLocalMessageManager.class.getName(), DBRoute.of(routeKey),
                getQuerySql(routeKey, ctrRecordList))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dbIdList.add(row.getLong(0));
            }
        }
        // Every requested id gets an entry, and duplicate ids collapse into one. Example: asking
        // for [1, 2] when only 2 is stored gives {1=false, 2=true}.
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (Long recordId : ctrRecordList) {
            resultMap.put(recordId, dbIdList.contains(recordId));
        }
        return resultMap;
    }

    /**
     * 删除本地消息事务表记录
     */
    public void deleteLocalTxRecord(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);

        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        DB.execute(DBRoute.of(routeKey), getDeleteSql(routeKey, ctrRecordList));
    }

    /**
     * Synchronized with a second isInit check, so concurrent first calls for one key create the
     * table only once. requiresNew runs the DDL in its own transaction. On failure it marks a
     * rollback and rethrows without setting initMap, so the next call tries again.
     */
    private synchronized void doInitTable(String routeKey) {
        if (!isInit(routeKey)) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    boolean exists = DB.exitsTable(DBRoute.of(routeKey), getTableName(routeKey));
                    if (!exists) {
                        DB.execute(DBRoute.of(routeKey), getCreateSql(routeKey));
                        DB.execute(DBRoute.of(routeKey), getPkIndexSql(routeKey));
                    }
                    initMap.put(routeKey, Boolean.TRUE);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private String getCreateSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(CREATE_SQL, tableName, tableName);
    }

    private String getPkIndexSql(String routeKey) {
        String tableName = getTableName(routeKey);
        // Example: route key "a.b" gives table t_fpm_ctr_record_a_b and key name
        // PK_T_FPM_CTR_RECORD_A_B.
        return String.format(PK_INDEX_SQL, tableName.toUpperCase(), tableName);
    }

    private String getInsertSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(INSERT_SQL, tableName);
    }

    private String getDeleteSql(String routeKey, List<Long> ctrRecordList) {
        return String.format(DELETE_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getQuerySql(String routeKey, List<Long> ctrRecordList) {
        return String.format(QUERY_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    /**
     * Joins ids with commas for the IN clause; for example, [3, 5] becomes "3,5".
     */
    private String getInIdParameter(List<Long> ctrRecordList) {
        return ctrRecordList.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    private String getTableName(String routeKey) {
        if (EmptyUtil.isNoEmpty(routeKey)) {
            routeKey = routeKey.replaceAll("\\.", "_");
        }
        return TABLE_NAME + routeKey;
    }

    private boolean isInit(String routeKey) {
        return initMap.getOrDefault(routeKey, false);
    }

}
