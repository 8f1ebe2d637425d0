/* Stand-in for the host platform's MainEntityType: a main entity type with its entry types and fields. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** This type and every entry type below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> result = new LinkedHashMap<>();
        collectEntities(this, result);
        return result;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> result) {
        if (type instanceof EntityType) {
            result.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectEntities(((EntryProp) p).getDynamicCollectionItemPropertyType(), result);
            }
        }
    }

    /** Every field (not entry collections) of this type and its entries, by bare name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    result.putIfAbsent(p.getName(), p);
                }
            }
        }
        return result;
    }

    public String getDBRouteKey() {
        return "fpm";
    }
}
