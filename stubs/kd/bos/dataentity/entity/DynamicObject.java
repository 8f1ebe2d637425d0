/* Stand-in for the host platform's DynamicObject: a property bag of one entity (or entry row), read and
   written by property name; dotted names read through referenced objects. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.Store;

/**
 * Keeps property values by name in insertion order; set also registers each value with the type
 * and, for a name ending in _id, rebuilds the matching reference. get falls back from its own
 * values to a reference's id, then Store.lookupField, then an entry collection created on first
 * use, and walks dotted names through references or a collection's first row. The static
 * conversions turn null into 0, false, zero or null.
 */
public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values held directly by this object, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** Sets a property; "x_id" on a reference x also sets x to a reference of that id (null for 0/null). */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.register(name, value);
        if (name.endsWith("_id") && name.length() > 3) {
            setRefId(name.substring(0, name.length() - 3), value);
        }
    }

    private void setRefId(String refName, Object id) {
        Object old = values.get(refName);
        IDataEntityProperty prop = type.getProperties().get(refName);
        DynamicObjectType refType;
        if (old instanceof DynamicObject) {
            refType = ((DynamicObject) old).getDynamicObjectType();
        } else if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
            refType = DynamicObjectType.of(((BasedataProp) prop).getBaseEntityId());
        } else if ("fbasedataid".equals(refName)) {
            refType = new DynamicObjectType("");
        } else {
            return;
        }
        DynamicObject ref = null;
        // An id that converts to zero clears the reference instead of creating one.
        if (id != null && toLong(id) != 0L) {
            ref = new DynamicObject(refType);
            ref.set("id", id);
        }
        values.put(refName, ref);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** Reads a property; a dotted name reads through referenced objects (and their stored copies). */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
                return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
            }
            Object v = Store.lookupField(this, name);
            if (v == null && type.isCollection(name)) {
                return getDynamicObjectCollection(name);
            }
            return v;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) head;
            return coll.isEmpty() ? null : coll.get(0).get(rest);
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    /** The entry collection of that name (a reference reads its stored object's), created empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = name.indexOf('.') >= 0 ? get(name) : Store.lookupField(this, name);
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(DynamicObjectType.entryOf(name), this);
        set(name, coll);
        return coll;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    // conversions shared with query rows and DataSet rows

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // A string longer than ten characters is parsed as date and time, a shorter one as a date
        // only; any T separator becomes a space first.
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
