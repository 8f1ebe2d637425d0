/* Stand-in for the host platform's DataSet field types. */
package kd.bos.algo;

import java.io.Serializable;

/**
 * Named field-type constants; each carries only its name, which toString returns.
 */
public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
