/* Stand-in for the host platform's DataSet: rows held in a list, read once through hasNext/next
   (or iterator); copy() gives a fresh reader over the same rows. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows sit in a list with one shared read position; next, select, distinct and top each advance
 * it, so each consumes the remaining rows, while copy reads from the current position without
 * moving it and close jumps to the end.
 */
public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new ListRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rows.subList(pos, rows.size()));
    }

    /** The named fields of the remaining rows ("name alias" or "name as alias" renames). */
    @Override
    public DataSet select(String[] fields) {
        Field[] out = new Field[fields.length];
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] words = fields[i].trim().split("\\s+");
            idx[i] = meta.getFieldIndex(words[0]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("no field " + words[0] + " in DataSet");
            }
            out[i] = new Field(words[words.length - 1], meta.getFields()[idx[i]].getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        while (hasNext()) {
            Object[] row = rows.get(pos++);
            Object[] values = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                values[i] = row[idx[i]];
            }
            result.add(values);
        }
        return new ListDataSet(new RowMeta(out), result);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        while (hasNext()) {
            Object[] row = rows.get(pos++);
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> result = new ArrayList<>();
        while (hasNext() && result.size() < n) {
            result.add(rows.get(pos++));
        }
        return new ListDataSet(meta, result);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
