/* Stand-in for the host platform's database behind its ORM: ONE in-memory store, a table (list) of
   DynamicObjects per entity name, that the ORM helpers (QueryServiceHelper, BusinessDataServiceHelper,
   SaveServiceHelper, ...) read and write. A launcher or a test fills it with put() and reads it with all()/get().
   Queries join each object with the entry rows the selected/filtered names reach (one result row per entry row,
   a header with no entry rows gives one row with nulls), as the platform's query does. Writes made inside a
   transaction (kd.bos.db.tx.TX) are undone when it rolls back. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QCompare;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

    private Store() {
    }

    // ---- public API for launcher and tests ----

    /** Adds objects to the entity's table as they are (an object with the same id is replaced); objects and
        entry rows without an id (null or 0) get a new one. */
    public static void put(String entity, DynamicObject... objects) {
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            for (DynamicObject obj : objects) {
                assignIds(obj);
                Object key = key(obj.getPkValue());
                touch(entity, key);
                table.remove(key);
                table.put(key, obj);
            }
        }
    }

    /** Adds objects to the table named by their type (see put(String, ...)). */
    public static void put(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            put(obj.getDynamicObjectType().getName(), obj);
        }
    }

    /** Fills the store from JSON text {"entity": [ {"id": 1, "field": value, "ref": {"id": 2},
        "entries": [ {...} ]} ]}: an object value is a reference (its entity named by an optional "_entity" key),
        an array of objects an entry collection; whole numbers are read as long, decimals as BigDecimal. */
    public static void putJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : root.keySet()) {
            JSONArray rows = root.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                put(entity, fromJson(DynamicObjectType.of(entity), rows.getJSONObject(i)));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : json.keySet()) {
            Object v = json.get(name);
            if ("_entity".equals(name)) {
                continue;
            }
            if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String refEntity = ref.getString("_entity");
                v = fromJson(refEntity == null ? new DynamicObjectType("") : DynamicObjectType.of(refEntity), ref);
            } else if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                JSONArray array = (JSONArray) v;
                DynamicObjectCollection coll = new DynamicObjectCollection(DynamicObjectType.entryOf(name), obj);
                for (int i = 0; i < array.size(); i++) {
                    coll.add(fromJson(coll.getDynamicObjectType(), array.getJSONObject(i)));
                }
                v = coll;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(name, v);
        }
        return obj;
    }

    /** The stored objects of an entity (the stored instances, in insertion order). */
    public static List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    /** The stored object of that id, or null. */
    public static DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            return table.get(key(pk));
        }
    }

    public static boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            touch(entity, pk);
            return table.remove(key(pk)) != null;
        }
    }

    /** The entity names that have a table. */
    public static Set<String> entities() {
        return new LinkedHashSet<>(TABLES.keySet());
    }

    /** Empties the whole store, and forgets the entity types learned from its data. */
    public static void clear() {
        TABLES.clear();
        DynamicObjectType.reset();
    }

    /** A new unique long id (counting up from 1000000001). */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A new object of the entity (registered type), its id 0 until saved. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(entity));
        obj.set("id", 0L);
        return obj;
    }

    // ---- used by the ORM helpers ----

    /** Writes a copy of each object into its table; ids are first assigned on the caller's objects. */
    public static void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            put(obj.getDynamicObjectType().getName(), copy(obj));
        }
    }

    /** Copies of the stored objects that match every filter (through any of their entry rows). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : find(entity, filters)) {
            result.add(copy(obj));
        }
        return result;
    }

    /** Copies of the matching objects in the order given ("name [asc|desc], ..."); top &lt; 0 means all. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, -1)) {
            if ((top < 0 || ids.size() < top) && seen.add(key(row.get("id")))) {
                ids.add(row.get("id"));
            }
        }
        return loadByIds(entity, ids.toArray());
    }

    /** Stored instances (not copies) that match every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String> names = filterNames(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            for (Map<String, DynamicObject> binding : bindings(obj, names)) {
                if (matches(obj, binding, filters)) {
                    result.add(obj);
                    break;
                }
            }
        }
        return result;
    }

    /** Copies of the stored objects with those ids, in the order of the ids (missing ids skipped). */
    public static List<DynamicObject> loadByIds(String entity, Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = get(entity, pk);
            if (obj != null) {
                result.add(copy(obj));
            }
        }
        return result;
    }

    /** Query rows: one per object and reached entry row, keyed by the selected names (or their "as" alias).
        orderBy is "name [asc|desc], ..." (or null/empty); top &lt; 0 means all. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> fields = parseSelect(selectFields);
        List<String> names = filterNames(filters);
        for (String[] f : fields) {
            names.add(f[0]);
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            names.add(o[0]);
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            for (Map<String, DynamicObject> binding : bindings(obj, names)) {
                if (matches(obj, binding, filters)) {
                    hits.add(new Object[]{obj, binding});
                }
            }
        }
        if (!orders.isEmpty()) {
            hits.sort(orderComparator(orders));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                row.set(f[1], value((DynamicObject) hit[0], f[0], binding(hit)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The selected names of a select string, as {name, key} pairs ("a.b as c" or "a.b c" gives {"a.b", "c"}). */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> result = new ArrayList<>();
        if (selectFields == null) {
            return result;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                result.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                result.add(new String[]{words[0], words[1]});
            } else {
                result.add(new String[]{s, s});
            }
        }
        return result;
    }

    /** A deep copy: own values and entry rows are copied, referenced objects are shared. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), target);
                for (DynamicObject row : from) {
                    to.add(copy(row));
                }
                v = to;
            }
            target.set(e.getKey(), v);
        }
        return target;
    }

    /** A property of a referenced object that does not hold it itself: read from the stored object of the
        same type and id (of any table with that id when the type has no name). Null when there is none. */
    public static Object lookupField(DynamicObject ref, String name) {
        Object pk = ref.getPkValue();
        if (pk == null) {
            return null;
        }
        String entity = ref.getDynamicObjectType().getName();
        DynamicObject stored = null;
        if (entity.isEmpty()) {
            for (String table : TABLES.keySet()) {
                stored = stored != null ? stored : get(table, pk);
            }
        } else if (TABLES.containsKey(entity)) {
            stored = get(entity, pk);
        }
        return stored == null || stored == ref ? null : stored.getValues().get(name);
    }

    /** Within a transaction, has its rollback put the stored object of that id back as it is now (or drop it when
        there is none). Called before a write to the object or its entry rows. */
    public static void touch(String entity, Object pk) {
        if (!TX.inTransaction()) {
            return;
        }
        Object key = key(pk);
        DynamicObject stored = get(entity, key);
        DynamicObject before = stored == null ? null : copy(stored);
        TX.onRollback(() -> {
            Map<Object, DynamicObject> table = table(entity);
            synchronized (table) {
                if (before == null) {
                    table.remove(key);
                } else {
                    table.put(key, before);
                }
            }
        });
    }

    /** Gives new ids to an object and its entry rows where the id is null or 0. */
    public static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk)) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    // ---- internals ----

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A comparable key for an id: numbers (and numeric text) by long value. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        String s = String.valueOf(pk);
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static List<String> filterNames(QFilter[] filters) {
        List<String> names = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    names.addAll(f.getAllProperties());
                }
            }
        }
        return names;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(name -> value(obj, name, binding))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> binding(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static Comparator<Object[]> orderComparator(List<String[]> orders) {
        return (x, y) -> {
            for (String[] o : orders) {
                int c = QCompare.compare(value((DynamicObject) x[0], o[0], binding(x)),
                        value((DynamicObject) y[0], o[0], binding(y)));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> result = new ArrayList<>();
        if (orderBy == null) {
            return result;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                result.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        return result;
    }

    /** A property's own value, or the stored object's value for a reference that lacks it. */
    private static Object raw(DynamicObject obj, String name) {
        if (obj.getValues().containsKey(name)) {
            return obj.getValues().get(name);
        }
        return lookupField(obj, name);
    }

    /** Every way to pick one row from each entry collection the names reach ("entry" and "entry.sub" paths);
        an empty collection is picked as null. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, Collection<String> names) {
        Set<String> paths = new LinkedHashSet<>();
        for (String name : names) {
            collectPaths(obj, name.split("\\."), 0, "", paths);
        }
        List<String> sorted = new ArrayList<>(paths);
        sorted.sort(Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        expand(obj, sorted, 0, new LinkedHashMap<>(), result);
        return result;
    }

    private static void collectPaths(DynamicObject cur, String[] segs, int i, String prefix, Set<String> paths) {
        if (cur == null || i >= segs.length) {
            return;
        }
        Object v = raw(cur, segs[i]);
        String path = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        if (v instanceof DynamicObjectCollection) {
            paths.add(path);
            DynamicObjectCollection coll = (DynamicObjectCollection) v;
            if (!coll.isEmpty()) {
                collectPaths(coll.get(0), segs, i + 1, path, paths);
            }
        } else if (v instanceof DynamicObject) {
            collectPaths((DynamicObject) v, segs, i + 1, path, paths);
        }
    }

    private static void expand(DynamicObject obj, List<String> paths, int i, Map<String, DynamicObject> binding,
                               List<Map<String, DynamicObject>> result) {
        if (i == paths.size()) {
            result.add(new LinkedHashMap<>(binding));
            return;
        }
        String path = paths.get(i);
        Object coll = walk(obj, path, binding, true);
        if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) coll) {
                binding.put(path, row);
                expand(obj, paths, i + 1, binding, result);
            }
        } else {
            binding.put(path, null);
            expand(obj, paths, i + 1, binding, result);
        }
        binding.remove(path);
    }

    /** The value of a dotted name under a binding, as the query gives it: references and entry rows as their id,
        multi-language text as its text. */
    public static Object value(DynamicObject obj, String name, Map<String, DynamicObject> binding) {
        Object v = walk(obj, name, binding, false);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        return v;
    }

    private static Object walk(DynamicObject obj, String name, Map<String, DynamicObject> binding,
                               boolean wantCollection) {
        String[] segs = name.split("\\.");
        Object cur = obj;
        String path = "";
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            Object v = raw((DynamicObject) cur, segs[i]);
            path = path.isEmpty() ? segs[i] : path + "." + segs[i];
            if (v instanceof DynamicObjectCollection && !(wantCollection && i == segs.length - 1)) {
                v = binding.containsKey(path) ? binding.get(path) : firstOf((DynamicObjectCollection) v);
            }
            cur = v;
        }
        return cur;
    }

    private static DynamicObject firstOf(DynamicObjectCollection coll) {
        return coll.isEmpty() ? null : coll.get(0);
    }
}
