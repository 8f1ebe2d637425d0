/* Stand-in for the host platform's DataSet input: the meta and rows a DataSet is made from. */
package kd.bos.algo;

import java.util.List;

public interface Input {

    RowMeta getRowMeta();

    List<Object[]> getRows();
}
