/* Stand-in for the host platform's DynamicObjectType: an entity type known by name. Types are registered
   lazily by name; a type learns its properties from the values set on its objects (or from addProperty). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The registered main entity type of that name: base data for "bd_"/"bos_" names, else a bill. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name,
                n -> n.startsWith("bd_") || n.startsWith("bos_") ? new BasedataEntityType(n) : new BillEntityType(n));
    }

    /** The registered entry type of that name. */
    public static DynamicObjectType entryOf(String name) {
        return TYPES.computeIfAbsent(name, EntryType::new);
    }

    /** Registers a type made by the caller (replaces one of the same name). */
    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    /** Forgets every registered type and what it learned (the store is emptied with it). */
    public static void reset() {
        TYPES.clear();
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }

    /** Whether the named property holds an entry collection. */
    public boolean isCollection(String name) {
        return properties.get(name) instanceof EntryProp;
    }

    /** Learns a property from a value set on an object of this type. */
    public void register(String propName, Object value) {
        if (value == null || propName.indexOf('.') >= 0 || properties.containsKey(propName)) {
            return;
        }
        IDataEntityProperty prop;
        if (value instanceof String) {
            prop = new TextProp(propName);
        } else if (value instanceof Date) {
            prop = new DateProp(propName);
        } else if (value instanceof BigDecimal) {
            prop = new AmountProp(propName);
        } else if (value instanceof DynamicObject) {
            prop = new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof DynamicObjectCollection) {
            prop = new EntryProp(propName, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else {
            prop = new DynamicProperty(propName, value.getClass());
        }
        properties.add(prop);
    }

    @Override
    public String toString() {
        return name;
    }
}
