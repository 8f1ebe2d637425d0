/* Stand-in for the host platform's single database under both its ORM and plain SQL: the t_fpm_* tables that hold
   entities (mapped below) are filled from the entity store (kd.bos.orm.Store) before a statement that names them,
   and what a writing statement changed, added or removed in them is written back into the store's objects. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.Store;

final class StoreTables {

    /** A table's entity, entry collection (null for a header table) and the columns not named f + field. */
    private record Mapping(String entity, String entry, Map<String, String> fields) {
    }

    private static final Map<String, Mapping> TABLES = new HashMap<>();
    private static final Pattern TABLE_NAME = Pattern.compile("\\bt_fpm_\\w+", Pattern.CASE_INSENSITIVE);

    static {
        // header tables: fid = id; entry tables: fid = the header's id, fentryid = the entry row's id
        map("t_fpm_report", "fpm_report", null, "fsummaryconfigsnpid", "summaryconfigsnp");
        map("t_fpm_reportdatamain", "fpm_report", "maindimentry");
        map("t_fpm_report_auxiliary", "fpm_report", "auxentry",
                "freportdataid", "aux_reportdataid", "fbdtype", "aux_bdtype", "fcontent", "aux_content");
        map("t_fpm_report_sumrecord", "fpm_report", "sumentry");
        map("t_fpm_reportplansum", "fpm_reportplansum", null);
        map("t_fpm_executeplan", "fpm_executeplan", null);
        map("t_fpm_executeplan_e", "fpm_executeplan", null);
        map("t_fpm_inspection_log", "fpm_inspection_log", null);
        map("t_fpm_inspect_log_record", "fpm_inspection_log", "entry_exec_record",
                "fexecrecordid", "e_exec_record", "frepairresult", "e_exec_repairresult");
        map("t_fpm_fpmbillgenrecord", "fpm_reportpreparation", "entryentity");
        map("t_fpm_orgreporttype", "fpm_orgreporttype", null);
        map("t_fpm_bodysysmanage", "fpm_bodysysmanage", null);
    }

    private static void map(String table, String entity, String entry, String... columnsAndFields) {
        Mapping m = new Mapping(entity, entry, new HashMap<>());
        for (int i = 0; i < columnsAndFields.length; i += 2) {
            m.fields.put(columnsAndFields[i], columnsAndFields[i + 1]);
        }
        TABLES.put(table, m);
    }

    /** The mapped tables the SQL names. */
    static List<String> named(String sql) {
        List<String> tables = new ArrayList<>();
        Matcher matcher = TABLE_NAME.matcher(sql);
        while (matcher.find()) {
            String table = matcher.group().toLowerCase();
            if (TABLES.containsKey(table) && !tables.contains(table)) {
                tables.add(table);
            }
        }
        return tables;
    }

    /** Teaches the entity's type the entries held in tables here and their columns' fields, as the platform's
        metadata knows them even when no entry row has a value for them. */
    /** Whether some table here holds entry rows of the entity. */
    static boolean holdsEntries(String entity) {
        return TABLES.values().stream().anyMatch(m -> m.entry != null && m.entity.equals(entity));
    }

    static void declare(Connection c, DynamicObjectType type) throws SQLException {
        for (Map.Entry<String, Mapping> t : TABLES.entrySet()) {
            Mapping m = t.getValue();
            if (m.entry != null && m.entity.equals(type.getName())) {
                DynamicObjectType entryType = DynamicObjectType.entryOf(m.entry);
                type.addProperty(new EntryProp(m.entry, entryType));
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + t.getKey() + " where 1=0")) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        String field = field(m, rs.getMetaData().getColumnName(i).toLowerCase());
                        if (field != null) {
                            entryType.addProperty(new DynamicProperty(field, Object.class));
                        }
                    }
                }
            }
        }
    }

    /** Replaces the tables' rows by the store's current rows; answers those rows as read back, per table. */
    static Map<String, Map<Object, Map<String, Object>>> fill(Connection c, List<String> tables) throws SQLException {
        Map<String, Map<Object, Map<String, Object>>> before = new LinkedHashMap<>();
        for (String table : tables) {
            Mapping m = TABLES.get(table);
            try (Statement st = c.createStatement()) {
                if (m.entry != null) {
                    st.execute("alter table " + table + " add column if not exists fentryid bigint");
                }
                st.execute("delete from " + table);
            }
            List<String> columns = new ArrayList<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getMetaData().getColumnName(i).toLowerCase());
                }
            }
            for (DynamicObject obj : Store.all(m.entity)) {
                if (m.entry == null) {
                    insert(c, table, m, columns, obj, obj.getPkValue());
                } else if (obj.getValues().get(m.entry) instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get(m.entry)) {
                        insert(c, table, m, columns, row, obj.getPkValue());
                    }
                }
            }
            before.put(table, read(c, table, m));
        }
        return before;
    }

    private static void insert(Connection c, String table, Mapping m, List<String> columns, DynamicObject row,
                               Object headerId) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            Object v = "fid".equals(column) ? headerId : toDb(row.getValues().get(field(m, column)));
            if (v != null) {
                names.add(column);
                values.add(v);
            }
        }
        String sql = "insert into " + table + " (" + String.join(",", names) + ") values ("
                + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }

    private static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** The field of a column; null for an entry table's fid (the header's id). */
    private static String field(Mapping m, String column) {
        if ("fid".equals(column)) {
            return m.entry == null ? "id" : null;
        }
        if ("fentryid".equals(column)) {
            return "id";
        }
        return m.fields.getOrDefault(column, column.substring(1));
    }

    /** The rows by their id (fentryid or fid; a row without one gets a key of its own), columns in lower case. */
    private static Map<Object, Map<String, Object>> read(Connection c, String table, Mapping m) throws SQLException {
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnName(i).toLowerCase(), rs.getObject(i));
                }
                Object id = row.get(m.entry == null ? "fid" : "fentryid");
                rows.put(id == null ? new Object() : DynamicObject.toLong(id), row);
            }
        }
        return rows;
    }

    /** Writes the tables' changes since fill into the store: changed columns, added rows, removed rows (undone with
        the current transaction's rollback, see Store.touch). */
    static void writeBack(Connection c, Map<String, Map<Object, Map<String, Object>>> before) throws SQLException {
        for (Map.Entry<String, Map<Object, Map<String, Object>>> t : before.entrySet()) {
            Mapping m = TABLES.get(t.getKey());
            Map<Object, Map<String, Object>> after = read(c, t.getKey(), m);
            for (Map.Entry<Object, Map<String, Object>> row : after.entrySet()) {
                Map<String, Object> old = t.getValue().get(row.getKey());
                if (row.getValue().equals(old)) {
                    continue;
                }
                Store.touch(m.entity, row.getValue().get("fid"));
                DynamicObject target = old == null ? create(m, row.getValue()) : find(m, row.getValue());
                for (Map.Entry<String, Object> col : row.getValue().entrySet()) {
                    String field = field(m, col.getKey());
                    boolean changed = old == null ? col.getValue() != null : !Objects.equals(old.get(col.getKey()), col.getValue());
                    if (target != null && field != null && changed) {
                        target.set(field, fromDb(target.getValues().get(field), col.getValue()));
                    }
                }
            }
            for (Map.Entry<Object, Map<String, Object>> row : t.getValue().entrySet()) {
                if (!after.containsKey(row.getKey())) {
                    Store.touch(m.entity, row.getValue().get("fid"));
                    remove(m, row.getValue());
                }
            }
        }
    }

    private static DynamicObject find(Mapping m, Map<String, Object> row) {
        DynamicObject header = Store.get(m.entity, row.get("fid"));
        if (header == null || m.entry == null) {
            return header;
        }
        for (DynamicObject entryRow : header.getDynamicObjectCollection(m.entry)) {
            if (DynamicObject.toLong(entryRow.getPkValue()) == DynamicObject.toLong(row.get("fentryid"))) {
                return entryRow;
            }
        }
        return null;
    }

    /** The header of the row's fid (added bare when the store has none) or a new entry row under it. */
    private static DynamicObject create(Mapping m, Map<String, Object> row) {
        DynamicObject header = Store.get(m.entity, row.get("fid"));
        if (header == null) {
            header = Store.newObject(m.entity);
            header.set("id", row.get("fid"));
            Store.put(m.entity, header);
        }
        if (m.entry == null) {
            return header;
        }
        DynamicObjectCollection coll = header.getDynamicObjectCollection(m.entry);
        DynamicObject entryRow = new DynamicObject(coll.getDynamicObjectType());
        entryRow.set("id", row.get("fentryid") == null ? Store.newId() : row.get("fentryid"));
        coll.add(entryRow);
        return entryRow;
    }

    private static void remove(Mapping m, Map<String, Object> row) {
        DynamicObject target = find(m, row);
        if (m.entry == null) {
            Store.remove(m.entity, row.get("fid"));
        } else if (target != null) {
            Store.get(m.entity, row.get("fid")).getDynamicObjectCollection(m.entry).remove(target);
        }
    }

    /** A column value as the store holds the field: in the kind of its current value (flag, reference, long,
        decimal, text), else as read. */
    private static Object fromDb(Object current, Object v) {
        if (current instanceof Boolean) {
            return DynamicObject.toBoolean(v);
        }
        if (v == null) {
            return null;
        }
        if (current instanceof DynamicObject) {
            DynamicObject ref = new DynamicObject(((DynamicObject) current).getDynamicObjectType());
            ref.set("id", DynamicObject.toLong(v));
            return DynamicObject.toLong(v) == 0L ? null : ref;
        }
        if (current instanceof Long) {
            return DynamicObject.toLong(v);
        }
        if (current instanceof BigDecimal) {
            return DynamicObject.toBigDecimal(v);
        }
        if (current instanceof String) {
            return v.toString();
        }
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }
}
