/*
 * Answers cube (Shrek) queries from the report data the project keeps: the main entries of the
 * plan reports (fpm_report) of the plan system whose cube key is the cube name, summed per cell
 * of the requested dimension members and metric.
 */
package kd.tmc.fpm.olap.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

public class ShrekQueryServiceHelper {

    private static final String ENTRY = "maindimentry";

    /**
     * Main entry fields that hold dimension members.
     */
    private static final List<String> MEMBER_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "orgmem", "currencymem", "periodmem", "subjectmem", "companymem", "settletypemem",
            "extmem1", "extmem2", "extmem3"));

    /**
     * Main entry amount field of each stored metric type; other metric types are computed and have
     * no cell.
     */
    private static final Map<String, String> METRIC_FIELD_MAP = new HashMap<>(8);

    /**
     * Measure name of the returned cells.
     */
    private static final String METRIC_CODE = "amount";

    static {
        METRIC_FIELD_MAP.put(TemplateMetricType.PLANAMT.getCode(), "planamt");
        METRIC_FIELD_MAP.put(TemplateMetricType.LOCKAMT.getCode(), "lockamt");
        METRIC_FIELD_MAP.put(TemplateMetricType.ACTMAT.getCode(), "realamt");
        METRIC_FIELD_MAP.put(TemplateMetricType.PLANREFERENCEAMT.getCode(), "planreferenceamt");
        METRIC_FIELD_MAP.put(TemplateMetricType.REPORTPLANAMT.getCode(), "reportplanamt");
        METRIC_FIELD_MAP.put(TemplateMetricType.ORIGINALPLANAMT.getCode(), "orgplanamt");
    }

    /**
     * Returns one cell per combination of the requested members that has data, with the queried
     * dimensions and the cell's member key on each. A "&lt;dim&gt;Root" member takes the rows of
     * top-level members and rows without the dimension; a "&lt;dim&gt;None" member takes rows
     * without the dimension. With dynamicCalculate a parent member sums the rows of its leaf
     * descendants instead of its own stored row. Without a metric filter the plan amount is summed.
     * An unknown cube gives no cells. Cube dimensions are the system's dimensions by number and
     * member keys are built as ShrekIdUtil does; the added dimensions effectflag, maintable,
     * amountunit and ReportPeriodDim read the matching report fields.
     */
    public static List<ShrekReportData> queryDataSet(String cubeName, List<ShrekDimension> filters, boolean dynamicCalculate) {
        DynamicObject system = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                new QFilter[]{new QFilter("shrekdatakey", "=", cubeName)});
        if (system == null || filters == null || filters.isEmpty()) {
            return new ArrayList<>(0);
        }
        Object systemId = system.get("id");
        Map<String, DynamicObject> dimByNumber = new HashMap<>(16);
        // A dimension is found by its cube key as well as by its number.
        for (DynamicObject dim : QueryServiceHelper.query("fpm_dimension", "id,number,basedata,shrekdatakey",
                new QFilter[]{new QFilter("bodysystem", "=", systemId)})) {
            dimByNumber.put(dim.getString("number"), dim);
            String cubeKey = dim.getString("shrekdatakey");
            if (cubeKey != null && !cubeKey.isEmpty()) {
                dimByNumber.put(cubeKey, dim);
            }
        }

        List<String> selects = new ArrayList<>();
        selects.add("reportperiod");
        for (String field : MEMBER_FIELDS) {
            selects.add(ENTRY + "." + field);
        }
        for (String field : METRIC_FIELD_MAP.values()) {
            selects.add(ENTRY + "." + field);
        }
        selects.add(ENTRY + ".effectflag");
        selects.add(ENTRY + ".maintable");
        selects.add(ENTRY + ".amountunit");
        DynamicObjectCollection rows = QueryServiceHelper.query("fpm_report", String.join(",", selects),
                new QFilter[]{new QFilter("bodysys", "=", systemId)});

        MemberInfo memberInfo = MemberInfo.load(rows, dimByNumber);

        // The metric filter picks the amount field of each requested metric key.
        Map<String, String> metricKeyFieldMap = new LinkedHashMap<>(8);
        int metricIndex = -1;
        for (int i = 0; i < filters.size(); i++) {
            DynamicObject dim = dimByNumber.get(filters.get(i).getNumber());
            if (dim != null && DimensionType.METRIC.getNumber().equals(dim.getString("basedata"))) {
                metricIndex = i;
                metricKeyFieldMap = memberInfo.metricFields(dim.get("id"), filters.get(i));
            }
        }

        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<List<String>> matchedKeys = new ArrayList<>(filters.size());
            for (int i = 0; i < filters.size(); i++) {
                List<String> keys = i == metricIndex ? new ArrayList<>(metricKeyFieldMap.keySet())
                        : matchKeys(filters.get(i), dimByNumber.get(filters.get(i).getNumber()), row, memberInfo, dynamicCalculate);
                if (keys.isEmpty()) {
                    matchedKeys = null;
                    break;
                }
                matchedKeys.add(keys);
            }
            if (matchedKeys == null) {
                continue;
            }
            for (List<String> combination : CollectionBuildUtil.descartes(matchedKeys)) {
                String field = metricIndex >= 0 ? metricKeyFieldMap.get(combination.get(metricIndex)) : "planamt";
                BigDecimal amount = row.getBigDecimal(ENTRY + "." + field);
                if (amount != null) {
                    cells.merge(combination, amount, BigDecimal::add);
                }
            }
        }

        List<String> dimensions = new ArrayList<>(filters.size());
        filters.forEach(filter -> dimensions.add(filter.getNumber()));
        List<ShrekReportData> result = new ArrayList<>(cells.size());
        for (Map.Entry<List<String>, BigDecimal> cell : cells.entrySet()) {
            ShrekReportData data = new ShrekReportData();
            data.setDimensions(dimensions);
            data.setMembers(cell.getKey());
            data.setMetricCode(METRIC_CODE);
            data.setMetricValue(cell.getValue());
            result.add(data);
        }
        return result;
    }

    /**
     * The requested member keys of one filter dimension that the row falls under.
     */
    private static List<String> matchKeys(ShrekDimension filter, DynamicObject dim, DynamicObject row,
                                          MemberInfo memberInfo, boolean dynamicCalculate) {
        List<String> requested = new ArrayList<>();
        for (ShrekMember member : filter.getDimMembers()) {
            requested.add(member.getNumber());
        }
        String dimNumber = filter.getNumber();
        List<String> matched = new ArrayList<>(1);
        if (dim == null) {
            // Added dimensions read report fields directly.
            String value = addedDimValue(dimNumber, row, memberInfo);
            if (value != null && requested.contains(value)) {
                matched.add(value);
            }
            return matched;
        }
        Object dimId = dim.get("id");
        Long memberId = memberInfo.rowMember(row, dimId);
        String prefix = ShrekIdUtil.getDefaultMemberNumber(dimNumber);
        for (String key : requested) {
            if (key.equals(prefix + "None")) {
                if (memberId == null) {
                    matched.add(key);
                }
            } else if (key.equals(prefix + "Root")) {
                if (memberId == null || (dynamicCalculate ? memberInfo.isLeaf(memberId) : memberInfo.isTop(memberId))) {
                    matched.add(key);
                }
            } else if (memberId != null) {
                if (dynamicCalculate ? memberInfo.isLeaf(memberId) && memberInfo.keyOrAncestorKey(memberId, key)
                        : key.equals(memberInfo.key(memberId))) {
                    matched.add(key);
                }
            }
        }
        return matched;
    }

    private static String addedDimValue(String dimNumber, DynamicObject row, MemberInfo memberInfo) {
        switch (dimNumber) {
            case "effectflag":
                return row.getBoolean(ENTRY + ".effectflag") ? "1" : "0";
            case "maintable":
                return row.getString(ENTRY + ".maintable");
            case "amountunit":
                return row.getString(ENTRY + ".amountunit");
            case "ReportPeriodDim":
                Object periodId = row.get("reportperiod");
                return periodId == null ? null : memberInfo.key(((Number) periodId).longValue());
            default:
                return null;
        }
    }

    /**
     * The members met in the rows with their dimension, key and parent, loaded once per query.
     */
    private static class MemberInfo {

        private final Map<Long, DynamicObject> members = new HashMap<>(64);
        private final Map<Object, String> dimTypeById = new HashMap<>(16);
        private final Set<Long> parentIds = new HashSet<>(16);

        static MemberInfo load(Collection<DynamicObject> rows, Map<String, DynamicObject> dimByNumber) {
            MemberInfo info = new MemberInfo();
            dimByNumber.values().forEach(dim -> info.dimTypeById.put(dim.get("id"), dim.getString("basedata")));
            Set<Long> ids = new HashSet<>(64);
            for (DynamicObject row : rows) {
                for (String field : MEMBER_FIELDS) {
                    addId(ids, row.get(ENTRY + "." + field));
                }
                addId(ids, row.get("reportperiod"));
            }
            // Ancestors are loaded level by level so parent keys can be matched.
            while (!ids.isEmpty()) {
                Set<Long> parents = new HashSet<>(16);
                for (String entity : new String[]{"fpm_member", "fpm_membersubject"}) {
                    for (DynamicObject member : QueryServiceHelper.query(entity, "id,number,parent,dimension",
                            new QFilter[]{new QFilter("id", "in", ids)})) {
                        long id = member.getLong("id");
                        info.members.put(id, member);
                        Object parent = member.get("parent");
                        if (parent instanceof Number && ((Number) parent).longValue() != 0L) {
                            info.parentIds.add(((Number) parent).longValue());
                            if (!info.members.containsKey(((Number) parent).longValue())) {
                                parents.add(((Number) parent).longValue());
                            }
                        }
                    }
                }
                ids = parents;
            }
            return info;
        }

        private static void addId(Set<Long> ids, Object value) {
            if (value instanceof Number && ((Number) value).longValue() != 0L) {
                ids.add(((Number) value).longValue());
            }
        }

        /**
         * The requested metric keys of the metric dimension that have a stored amount field.
         */
        Map<String, String> metricFields(Object metricDimId, ShrekDimension filter) {
            Map<String, String> keyFieldMap = new LinkedHashMap<>(8);
            DynamicObjectCollection metrics = QueryServiceHelper.query("fpm_member", "id,number,metricpresettype",
                    new QFilter[]{new QFilter("dimension", "=", metricDimId)});
            for (ShrekMember requested : filter.getDimMembers()) {
                for (DynamicObject metric : metrics) {
                    String field = METRIC_FIELD_MAP.get(metric.getString("metricpresettype"));
                    if (field != null && requested.getNumber().equals(ShrekIdUtil.getDefaultMemberNumber(metric.getString("number")))) {
                        keyFieldMap.put(requested.getNumber(), field);
                    }
                }
            }
            return keyFieldMap;
        }

        /**
         * The member of the row on the dimension, or null when the row has none.
         */
        Long rowMember(DynamicObject row, Object dimId) {
            for (String field : MEMBER_FIELDS) {
                Object value = row.get(ENTRY + "." + field);
                if (value instanceof Number) {
                    DynamicObject member = members.get(((Number) value).longValue());
                    if (member != null && Objects.equals(member.get("dimension"), dimId)) {
                        return member.getLong("id");
                    }
                }
            }
            return null;
        }

        /**
         * The cube key of the member: its number without spaces, with the id added for currencies.
         */
        String key(long memberId) {
            DynamicObject member = members.get(memberId);
            if (member == null) {
                return null;
            }
            String number = member.getString("number");
            if (DimensionType.CURRENCY.getNumber().equals(dimTypeById.get(member.get("dimension")))) {
                return ShrekIdUtil.getSpecialMemberNumber(String.valueOf(memberId), number);
            }
            return ShrekIdUtil.getDefaultMemberNumber(number);
        }

        boolean isTop(long memberId) {
            DynamicObject member = members.get(memberId);
            Object parent = member == null ? null : member.get("parent");
            return !(parent instanceof Number) || ((Number) parent).longValue() == 0L || !members.containsKey(((Number) parent).longValue());
        }

        boolean isLeaf(long memberId) {
            return !parentIds.contains(memberId);
        }

        boolean keyOrAncestorKey(long memberId, String key) {
            Long current = memberId;
            Set<Long> seen = new HashSet<>(8);
            while (current != null && seen.add(current)) {
                if (key.equals(key(current))) {
                    return true;
                }
                DynamicObject member = members.get(current);
                Object parent = member == null ? null : member.get("parent");
                current = parent instanceof Number ? ((Number) parent).longValue() : null;
            }
            return false;
        }
    }
}
