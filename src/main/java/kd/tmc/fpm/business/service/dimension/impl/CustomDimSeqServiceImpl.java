/*
 * Keeps a slot number from 1 to 3 for each custom dimension of each body system. The slots are
 * stored as fid, fbodysystem and fseq rows in t_fpm_dim_seq on the TMC route. Readers load the
 * id-to-slot map for one or many systems, or its inverse slot-to-id map. The main single-system
 * loader fills the table from existing report data the first time a system has no rows. New
 * dimensions get the lowest free slot through calSeq, and deletion frees a slot for reuse; the
 * static maps turn a slot into the matching custom field name on each kind of bill.
 */
package kd.tmc.fpm.business.service.dimension.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no per-instance state; the lock and lookup maps are static, so every instance shares them.
 */
public class CustomDimSeqServiceImpl implements ICustomDimSeqService {

    /**
     * Shared by all instances in the JVM so that only one thread at a time derives and inserts
     * history rows; it does not coordinate separate processes.
     */
    private static final Object lock = new Object();

    private static final String ROUTE_KEY = "fpm";

    /**
     * Column names read from query rows; they must match the columns selected in the SQL below.
     */
    private static final String ID = "fid";

    private static final String SEQ = "fseq";

    private static final String BODY_SYSTEM = "fbodysystem";

    // 查询自定义维度顺序信息sql
    private static final String QUERY_SQL_BY_SYSTEM = "select fid, fseq from t_fpm_dim_seq where fbodysystem in (%s);";

    // 批量查询自定义维度顺序信息sql
    private static final String QUERY_ALL_SQL_BY_SYSTEM = "select fid, fbodysystem, fseq from t_fpm_dim_seq where fbodysystem in (%s);";

    // 查询自定义维度顺序信息sql
    private static final String QUERY_SQL_BY_ID = "select fid, fseq from t_fpm_dim_seq where fid in (%s);";

    // 新增记录sql
    private static final String INSERT_SQL = "insert into t_fpm_dim_seq(fid, fbodysystem, fseq) values(?, ?, ?);";

    // 批量删除记录sql
    private static final String DELETE_SQL = "delete t_fpm_dim_seq where fid = ?";

    // 自定义维度最大顺序及个数
    private static final int MAX_SEQ = 3;

    // 自定义维度顺序-取报表自定义属性中的值
    public static final Map<Integer, String> seq2ReportCustomPropertyMap = new HashMap<>(4, 1);

    // 自定义维度顺序-取调整报表自定义属性中的值
    public static final Map<Integer, String> seq2AdjustReportCustomPropertyMap = new HashMap<>(4, 1);

    // 调整报表中自定义属性-取自定义维度顺序中的值
    public static final Map<String, Integer> adjustReportCustomProperty2SeqMap = new HashMap<>(4, 1);

    /**
     * Slot to custom field name on supplement bills; like the other maps, its keys 1 to 3 match
     * the slots calSeq hands out under MAX_SEQ.
     */
    public static final Map<Integer, String> SUPPLEMENT_BILL_CUSTOM_PROP_MAP = new HashMap<>(4, 1);

    static {
        // Filled once at class load; for example slot 2 gives extmem2 on reports and main_extmem2
        // on adjustment reports.
        seq2ReportCustomPropertyMap.put(1, "extmem1");
        seq2ReportCustomPropertyMap.put(2, "extmem2");
        seq2ReportCustomPropertyMap.put(3, "extmem3");

        seq2AdjustReportCustomPropertyMap.put(1, "main_extmem1");
        seq2AdjustReportCustomPropertyMap.put(2, "main_extmem2");
        seq2AdjustReportCustomPropertyMap.put(3, "main_extmem3");

        // Inverse of the adjustment-report map, turning a field name back into its slot.
        adjustReportCustomProperty2SeqMap.put("main_extmem1", 1);
        adjustReportCustomProperty2SeqMap.put("main_extmem2", 2);
        adjustReportCustomProperty2SeqMap.put("main_extmem3", 3);

        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(1, "custom1");
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(2, "custom2");
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(3, "custom3");
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        // The first read derives nothing; only an empty result triggers history initialisation.
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMapWithoutHistoryData(systemId);
        if (customDimSeqMap.isEmpty()) {
            // 处理历史数据
            initHistoryData(systemId);

            // Reads again after initialisation; if the system has no custom dimensions the result
            // stays empty, and the next call tries initialisation again.
            return loadCustomDimSeqMapWithoutHistoryData(systemId);
        }

        return customDimSeqMap;
    }

    @Override
    public Map<Integer, Long> loadSeqCustomDimMap(Long systemId) {
        // Unlike loadCustomDimSeqMap this never derives history, so a system without rows gives an
        // empty map; if two rows held the same slot, the one visited last wins in the inverted
        // map.
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMapWithoutHistoryData(systemId);
        Map<Integer, Long> seqCustomDimMap = new HashMap<>(4, 1);
        customDimSeqMap.forEach((k, v) -> seqCustomDimMap.put(v, k));
        return seqCustomDimMap;
    }

    @Override
    public Map<Long, Map<Integer, Long>> loadSeqCustomDimMap(Collection<Long> systemIds) {
        // Systems without any rows are absent from the result rather than mapped to an empty map.
        Map<Long, Map<Long, Integer>> systemCustomDimSeqMap = loadCustomDimSeqMapWithoutHistoryData(systemIds);
        Map<Long, Map<Integer, Long>> systemSeqCustomDimMap = new HashMap<>(systemCustomDimSeqMap.size());
        systemCustomDimSeqMap.forEach((systemId, customDimSeqMap) -> {
            Map<Integer, Long> seqCustomDimMap = systemSeqCustomDimMap.computeIfAbsent(systemId, val -> new HashMap<>(customDimSeqMap.size(), 1));
            customDimSeqMap.forEach((k, v) -> seqCustomDimMap.put(v, k));
        });

        return systemSeqCustomDimMap;
    }

    @Override
    public int addCustomDimSeq(Long dimensionId, Long systemId) {
        // Null input inserts nothing and returns 0, which is outside the slot range 1 to 3.
        if (Objects.isNull(dimensionId) || Objects.isNull(systemId)) {
            return 0;
        }

        // 获取体系对应的所有自定义维度
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMap(systemId);
        // 计算当前自定义维度的顺序
        int currSeq = calSeq(dimensionId, customDimSeqMap, MAX_SEQ);

        // 入库
        List<Object[]> paramList = new ArrayList<>(1);
        // Loading first may create history rows, so the slot is chosen against the system's full
        // set; calSeq returns an existing slot if the dimension already has one and throws when
        // all three are taken. Parameters follow INSERT_SQL order: fid, fbodysystem, fseq.
        Object[] param = new Object[]{dimensionId, systemId, currSeq};
        paramList.add(param);
        DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, paramList);

        return currSeq;
    }

    @Override
    public boolean delCustomDimSeq(Long dimensionId) {
        // Returns false only for a null id; true is returned even when no row matched.
        if (Objects.isNull(dimensionId)) {
            return false;
        }

        // 删除记录
        List<Object[]> paramList = new ArrayList<>(1);
        Object[] param = new Object[]{dimensionId};
        paramList.add(param);
        // Only the row is removed; the freed slot becomes the lowest free candidate for the next
        // addCustomDimSeq in that system.
        DB.executeBatch(DBRouteConst.TMC, DELETE_SQL, paramList);

        return true;
    }

    private void initHistoryData(Long systemId) {
        // The lock plus a new transaction keep the check-then-insert below from running twice at
        // once in this JVM, and keep the inserts apart from any caller transaction.
        synchronized (lock) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 再查询一次，避免重复计算
                    Map<Long, Integer> customDim2SeqMap = loadCustomDimSeqMapWithoutHistoryData(systemId);
                    // A non-empty result means another thread filled this system while this one
                    // waited for the lock, so nothing is written.
                    if (!customDim2SeqMap.isEmpty()) {
                        return;
                    }

                    // 计算历史数据
                    customDim2SeqMap = calHistoryData(systemId);
                    // Empty when the system has no custom dimensions; nothing is inserted then.
                    if (customDim2SeqMap.isEmpty()) {
                        return;
                    }

                    // 入库
                    List<Object[]> paramList = new ArrayList<>(1);
                    customDim2SeqMap.forEach((dimId, seq) -> {
                        Object[] param = new Object[]{dimId, systemId, seq};
                        paramList.add(param);
                    });
                    DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, paramList);
                } catch (Exception e) {
                    // A failed query or insert rolls back the new transaction, and the exception
                    // then reaches the caller of loadCustomDimSeqMap.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMapWithoutHistoryData(Long systemId) {
        // The single id is wrapped in a list so the shared IN-list formatter can build the SQL.
        List<Long> systemIdList = new ArrayList<>(1);
        systemIdList.add(systemId);
        try (DataSet dataSet = DB.queryDataSet(CustomDimSeqServiceImpl.class.getName(),
                DBRouteConst.TMC, getQuerySql(QUERY_SQL_BY_SYSTEM, new ArrayList<>(systemIdList)))) {
            Map<Long, Integer> customDimSeqMap = new HashMap<>(4, 1);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Keyed by dimension id only; the system column is not selected because every row
                // belongs to the requested system.
                customDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }

            return customDimSeqMap;
        }
    }

    @Override
    public Map<Long, Map<Long, Integer>> loadCustomDimSeqMapWithoutHistoryData(Collection<Long> systemIds) {
        // Returns before an empty IN list could be formatted into the SQL.
        if (CollectionUtils.isEmpty(systemIds)) {
            return new HashMap<>(0);
        }

        Map<Long, Map<Long, Integer>> systemCustomDimSeqMap = new HashMap<>(systemIds.size());
        try (DataSet dataSet = DB.queryDataSet(CustomDimSeqServiceImpl.class.getName(),
                DBRouteConst.TMC, getQuerySql(QUERY_ALL_SQL_BY_SYSTEM, systemIds))) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long systemId = row.getLong(BODY_SYSTEM);
                // Groups rows by system, creating each inner map on the first row seen for that
                // system.
                Map<Long, Integer> customDimSeqMap = systemCustomDimSeqMap.computeIfAbsent(systemId, val -> new HashMap<>(2, 1));
                customDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }
        }

        return systemCustomDimSeqMap;
    }

    @Override
    public Map<Long, Integer> loadCustomDimSeqMapByIds(Collection<Long> customDimIds) {
        if (CollectionUtils.isEmpty(customDimIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // Duplicates are removed so the size check below compares distinct ids with found rows.
        Set<Long> customDimIdSet = new HashSet<>(customDimIds);
        Map<Long, Integer> allSyStemCustomDimSeqMap;
        try (DataSet dataSet = DB.queryDataSet(CustomDimSeqServiceImpl.class.getName(),
                DBRouteConst.TMC, getQuerySql(QUERY_SQL_BY_ID, customDimIdSet))) {
            allSyStemCustomDimSeqMap = Maps.newHashMapWithExpectedSize(customDimIdSet.size());
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                allSyStemCustomDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }

        }
        // Every requested id already has a row, so no history derivation is needed.
        if (allSyStemCustomDimSeqMap.size() == customDimIdSet.size()) {
            return allSyStemCustomDimSeqMap;
        }

        // 获取所有涉及到的体系
        String systemIdProperty = "bodysystem.id";
        QFilter qFilter = new QFilter("id", "in", customDimIdSet);
        // Only the body system of each requested dimension is read; ids without an fpm_dimension
        // record contribute no system.
        Map<Object, DynamicObject> customDimDyArrayMap = TmcDataServiceHelper.loadFromCache("fpm_dimension",
                systemIdProperty, qFilter.toArray());
        Set<Long> systemIdSet = customDimDyArrayMap.values().stream()
                .map(dy -> dy.getLong(systemIdProperty)).collect(Collectors.toSet());

        // 获取体系中的所有顺序对象
        for (Long systemId : systemIdSet) {
            // loadCustomDimSeqMap may derive and insert history rows. Its whole map is merged, so
            // the result can include unrequested dimensions of the same system, while ids still
            // without a row are simply absent.
            Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMap(systemId);
            allSyStemCustomDimSeqMap.putAll(customDimSeqMap);
        }

        return allSyStemCustomDimSeqMap;
    }

    /**
     * Recovers the slots already in use from the first report that sets each extmem field, then
     * gives the remaining custom dimensions of the system the lowest free slots.
     */
    private Map<Long, Integer> calHistoryData(Long systemId) {
        // 获取所有自定义维度
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("basedata", "=", DimensionType.CUSTOM.getNumber());
        // Custom dimensions are those of this system whose basedata equals the custom dimension
        // type number.
        DynamicObject[] customDimDyArr = TmcDataServiceHelper.load("fpm_dimension", "id", qFilter.toArray());
        if (EmptyUtil.isEmpty(customDimDyArr)) {
            return new HashMap<>(2);
        }

        List<Long> customDimIdList = Arrays.stream(customDimDyArr).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        List<String> properties = new ArrayList<>(5);
        properties.add("id");
        properties.add("maindimentry.id");
        properties.add("maindimentry.extmem1");
        properties.add("maindimentry.extmem2");
        properties.add("maindimentry.extmem3");
        String propertiesStr = String.join(",", properties);

        // Member ids in slot order, whose values are later set to their dimension ids; the key set
        // is a live view, so the loop below sees it grow.
        Map<Long, Long> member2DimMap = new LinkedHashMap<>(4, 1);
        Map<Long, Integer> member2SeqMap = new HashMap<>(4, 1);
        List<String> customProperties = Arrays.asList("maindimentry.extmem1", "maindimentry.extmem2", "maindimentry.extmem3");
        // 计算维度与顺序之间的映射关系
        Set<Long> keySet = member2DimMap.keySet();
        // Tries each field from extmem1 to extmem3 once, stopping early once three distinct
        // members are found. Example: a report with extmem1 set gives its member slot 1; if no
        // report sets extmem2, slot 2 stays unrecovered.
        for (int i = 0; keySet.size() < MAX_SEQ && i < MAX_SEQ; i++) {
            qFilter = new QFilter("bodysys", "=", systemId).and(customProperties.get(i), ">", 0L);
            DynamicObject customValDy = QueryServiceHelper.queryOne("fpm_report", propertiesStr, qFilter.toArray());
            if (Objects.nonNull(customValDy)) {
                // If the same member appears in two fields, the later field's slot overwrites the
                // earlier one in member2SeqMap.
                member2DimMap.put(customValDy.getLong(customProperties.get(i)), null);
                member2SeqMap.put(customValDy.getLong(customProperties.get(i)), i + 1);
            }
        }

        // 取自定义维度值
        keySet = member2DimMap.keySet();
        if (keySet.size() > 0) {
            String dimIdProperty = "dimension.id";
            QFilter qFilter1 = new QFilter("id", "in", member2DimMap.keySet());
            // Replaces each member's placeholder value with the dimension that owns the member.
            DynamicObject[] memberDyArr = TmcDataServiceHelper.load("fpm_member", "id," + dimIdProperty, qFilter1.toArray());
            Arrays.stream(memberDyArr).forEach(dy -> {
                Long memberId = dy.getLong("id");
                Long dimensionId = dy.getLong(dimIdProperty);
                member2DimMap.put(memberId, dimensionId);
            });
        }

        Map<Long, Integer> customDim2SeqMap = new HashMap<>(4, 1);
        // Turns member-to-slot into dimension-to-slot; if two members of one dimension were found,
        // the later one in insertion order wins.
        member2DimMap.forEach((memberId, dimId) -> {
            Integer seq = member2SeqMap.get(memberId);
            customDim2SeqMap.put(dimId, seq);
        });

        // 待计算顺序的自定义维度
        customDimIdList.removeIf(customDim2SeqMap.keySet()::contains);
        if (CollectionUtils.isNotEmpty(customDimIdList)) {
            customDimIdList.stream().forEach(customDimId -> {
                // The limit here is MAX_SEQ, since recovered slots may exceed the number of custom
                // dimensions, and each result goes back into the map so the next dimension sees it
                // taken. Example: recovered {D1:2} plus D2 and D3 gives D2 slot 1, then D3 slot 3.
                int seq = calSeq(customDimId, customDim2SeqMap, MAX_SEQ);
                customDim2SeqMap.put(customDimId, seq);
            });
        }

        return customDim2SeqMap;
    }

    private String getQuerySql(String sql, Collection<Long> paramIdList) {
        // Ids are written into the SQL text as comma-separated values in place of %s; an empty
        // collection would give an empty IN list.
        return String.format(sql, getInIdParameter(paramIdList));
    }

    private <T> String getInIdParameter(Collection<T> ctrRecordList) {
        return ctrRecordList
                .stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Returns the slot dimensionId already holds if present, otherwise the lowest free slot from 1
     * to maxSeq; every existing value must lie in 1 to maxSeq, since it indexes seqArr directly.
     */
    private static int calSeq(Long dimensionId, Map<Long, Integer> existDimSeqMap, int maxSeq) {
        int[] seqArr = new int[maxSeq];

        for (Map.Entry<Long, Integer> entry : existDimSeqMap.entrySet()) {
            if (entry.getKey().equals(dimensionId)) {
                return entry.getValue();
            }
            seqArr[entry.getValue() - 1] = 1;
        }

        // With existing slots {1,3} and maxSeq 3, seqArr is [1,0,1], so index 1 is found and slot
        // 2 returned.
        OptionalInt currSeqOpt = IntStream.range(0, maxSeq).filter(i -> seqArr[i] < 1).findFirst();
        if (!currSeqOpt.isPresent()) {
            // All slots are in use; the business exception puts the dimension id in its message.
            throw new KDBizException(String.format(ResManager.loadKDString("新增加的自定义维度“%1$s”，超过最大允许数量。", "CustomDimSeqDataHelper_0", "tmc-fpm-business", new Object[0]), dimensionId));
        }

        return currSeqOpt.getAsInt() + 1;
    }

}
