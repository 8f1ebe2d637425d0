/*
 * Hands out the rows of a DataSet in batches, each row turned into a T by the given mapper. Closing
 * it closes the DataSet.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 分批读取的数据集
 */
public class BatchDataSet<T> implements AutoCloseable {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    private final DataSet dataSet;

    private final Function<Row, T> rowMapper;

    private final int batchSize;

    public BatchDataSet(DataSet dataSet, Function<Row, T> rowMapper) {
        this.dataSet = dataSet;
        this.rowMapper = rowMapper;
        this.batchSize = DEFAULT_BATCH_SIZE;
    }

    public boolean hasNext() {
        return dataSet.hasNext();
    }

    /**
     * The next rows, at most one batch.
     */
    public List<T> getBatchData() {
        List<T> batch = new ArrayList<>(batchSize);
        while (batch.size() < batchSize && dataSet.hasNext()) {
            batch.add(rowMapper.apply(dataSet.next()));
        }
        return batch;
    }

    @Override
    public void close() {
        dataSet.close();
    }
}
