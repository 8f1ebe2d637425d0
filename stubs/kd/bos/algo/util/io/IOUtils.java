/* Stand-in for the host platform's algo IOUtils: closes DataSets, ignoring nulls and failures. */
package kd.bos.algo.util.io;

import kd.bos.algo.DataSet;

public class IOUtils {

    public static void closeQuietly(DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (RuntimeException e) {
            // closing is best effort
        }
    }

    public static void closeAllQuietly(DataSet... dataSets) {
        for (DataSet ds : dataSets) {
            closeQuietly(ds);
        }
    }
}
