/* Stand-in for the host platform's QueryServiceHelper: queries over the in-memory store (kd.bos.orm.Store).
   Rows are keyed by the selected (dotted) names or their alias; references and entry rows read as their id. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return Store.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return Store.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    /** Distinct ids of the matching objects; top &lt; 0 means all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, "id", filters, orderBys, -1)) {
            Object id = row.get("id");
            if (!ids.contains(id) && (top < 0 || ids.size() < top)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        List<String[]> fields = Store.parseSelect(selectFields);
        Field[] meta = new Field[fields.size()];
        for (int i = 0; i < meta.length; i++) {
            // Every column is typed AnyType here, whereas the platform's data set carries each
            // selected field's own type in its RowMeta.
            meta[i] = new Field(fields.get(i)[1], DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, selectFields, filters, orderBys, top)) {
            Object[] values = new Object[meta.length];
            for (int i = 0; i < meta.length; i++) {
                values[i] = row.get(meta[i].getName());
            }
            rows.add(values);
        }
        return new ListDataSet(new RowMeta(meta), rows);
    }
}
