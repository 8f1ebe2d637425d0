/* Stand-in for the host platform's DataSet row: an array of values under a RowMeta; typed getters convert,
   null stays null. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps one value array under a RowMeta; name lookup ignores case and throws on an unknown field,
 * and typed getters return null for a null value except getBoolean, which gives false.
 */
public class ListRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public ListRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in row");
        }
        return values[i];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : DynamicObject.toLong(v);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : DynamicObject.toLong(v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) DynamicObject.toLong(v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : DynamicObject.toBigDecimal(v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return DynamicObject.toBoolean(v);
    }

    @Override
    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
