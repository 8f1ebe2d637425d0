/* Stand-in for the base library's data entity compare helper: flattens an entity to a map and lists
 * the fields whose values differ between two such maps. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCompareHelper {

    /** The entity's own non-null field values by name; a referenced entity becomes its id, entry rows are left out. */
    public static Map<String, Object> dynamicObj2Map(DynamicObject dataEntity) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                map.put(e.getKey(), value);
            }
        }
        return map;
    }

    /** Fields present in both maps with different values, each as [left value, right value]; numbers compare by value. */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> diffs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : left.entrySet()) {
            if (!right.containsKey(e.getKey())) {
                continue;
            }
            Object l = e.getValue();
            Object r = right.get(e.getKey());
            boolean same = l instanceof Number && r instanceof Number
                    ? new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString())) == 0
                    : Objects.equals(l, r);
            if (!same) {
                diffs.put(e.getKey(), Arrays.asList(l, r));
            }
        }
        return diffs;
    }
}
