/* Stand-in for the host platform's CollectionInput: DataSet input over a collection of value arrays. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> values) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(values);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> getRows() {
        return rows;
    }
}
