/* Stand-in for the host platform's JoinDataSet: join(...).on(left, right).select(fields).finish(). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QCompare;

/**
 * Collects key pairs through on and output fields through select, then finish reads both sides
 * through copy and compares every left row with every right row; a null left key never matches,
 * and leftJoin keeps unmatched left rows with null right-side values.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    /** The joined rows with the selected fields (taken from whichever side has them, left first). */
    public DataSet finish() {
        List<Row> lefts = rows(left);
        List<Row> rights = rows(right);
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int li = lm.getFieldIndex(fields[i]);
            out[i] = li >= 0 ? new Field(fields[i], lm.getFields()[li].getDataType())
                    : new Field(fields[i], rm.getFields()[rm.getFieldIndex(fields[i])].getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        for (Row l : lefts) {
            boolean matched = false;
            for (Row r : rights) {
                if (keysMatch(l, r)) {
                    matched = true;
                    result.add(pick(l, lm, r, rm));
                }
            }
            if (!matched && leftJoin) {
                result.add(pick(l, lm, null, rm));
            }
        }
        return new ListDataSet(new RowMeta(out), result);
    }

    private boolean keysMatch(Row l, Row r) {
        for (String[] k : keys) {
            Object a = l.get(k[0]);
            if (a == null || !QCompare.isEqual(a, r.get(k[1]))) {
                return false;
            }
        }
        return true;
    }

    private Object[] pick(Row l, RowMeta lm, Row r, RowMeta rm) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = lm.getFieldIndex(fields[i]) >= 0 ? l.get(fields[i]) : r == null ? null : r.get(fields[i]);
        }
        return values;
    }

    private static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        for (Row row : ds.copy()) {
            rows.add(row);
        }
        return rows;
    }
}
