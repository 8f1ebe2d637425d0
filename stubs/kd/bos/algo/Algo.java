/* Stand-in for the host platform's Algo: makes DataSets from inputs. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** One DataSet holding the rows of every input (all inputs share the first input's meta). */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        return new ListDataSet(inputs[0].getRowMeta(), rows);
    }

    public String getName() {
        return name;
    }
}
