/*
 * Metadata helpers for smart collection: the properties to load of a target bill, and source bill
 * query rows turned into plain objects whose properties are the queried fields ("a.b" becomes
 * "a_b"; the id of the link entity row becomes "entryid").
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class MetadateDealHelper {

    /**
     * The head properties of the bill and the names of its entries (so entries are loaded too).
     */
    public static Set<String> collectBillAllProp(MainEntityType entityType) {
        Set<String> props = new LinkedHashSet<>(32);
        for (IDataEntityProperty property : entityType.getProperties()) {
            props.add(property.getName());
        }
        entityType.getAllEntities().keySet().stream()
                .filter(name -> !name.equals(entityType.getName()))
                .forEach(props::add);
        return props;
    }

    /**
     * Every row of the data set as a plain object of the queried fields, with the properties by
     * their plain names.
     */
    public static Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> toPlainDynamicObject(DataSet dataSet, Set<String> attrs,
                                                                                                  IntelligentGatherScheme scheme) {
        String entryIdAttr = scheme.getLinkEntity() == null || scheme.getLinkEntity().equals(scheme.getSourceBill())
                ? null : scheme.getLinkEntity() + ".id";
        DynamicObjectType type = new DynamicObjectType(scheme.getSourceBill() + "_plain");
        Map<String, DynamicProperty> properties = new LinkedHashMap<>(attrs.size() * 2);
        Map<String, String> attrPropNames = new LinkedHashMap<>(attrs.size() * 2);
        for (String attr : attrs) {
            String propName = attr.equals(entryIdAttr) ? "entryid" : plainName(attr);
            DynamicProperty property = new DynamicProperty(propName, Object.class);
            type.addProperty(property);
            properties.put(propName, property);
            attrPropNames.put(attr, propName);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject(type);
            attrPropNames.forEach((attr, propName) -> plain.set(propName, row.get(attr)));
            rows.add(plain);
        }
        dataSet.close();
        return new Tuple<>(rows, properties);
    }

    /**
     * The plain property name of a queried field: "entry.amount" -> "entry_amount".
     */
    public static String plainName(String attr) {
        return attr.replace('.', '_');
    }
}
