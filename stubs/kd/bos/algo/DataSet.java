/* Stand-in for the host platform's DataSet: rows read once from start to end (or iterated). */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    /** A new DataSet over the same rows, read from its start. */
    DataSet copy();

    DataSet select(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    @Override
    void close();
}
