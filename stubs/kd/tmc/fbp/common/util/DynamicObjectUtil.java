/* Stand-in for the base library's data entity helper: copies field values between entities. */
package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;

public class DynamicObjectUtil {

    /** Copies every field of source except the named ones onto target; entry rows are copied as new rows, with new
        ids. */
    public static void copy(DynamicObject source, DynamicObject target, String[] excludeFields) {
        List<String> excluded = Arrays.asList(excludeFields);
        DynamicObject copy = Store.copy(source);
        newRowIds(copy);
        for (Map.Entry<String, Object> e : copy.getValues().entrySet()) {
            if (!excluded.contains(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    private static void newRowIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.set("id", Store.newId());
                    newRowIds(row);
                }
            }
        }
    }
}
