// Stand-in for the platform's data types of data-set fields.
package kd.bos.algo;

import java.math.BigDecimal;

public final class DataType {

    public static final DataType BigDecimalType = new DataType("BigDecimal");

    public static final DataType LongType = new DataType("Long");

    public static final DataType IntegerType = new DataType("Integer");

    public static final DataType StringType = new DataType("String");

    public static final DataType BooleanType = new DataType("Boolean");

    public static final DataType DateType = new DataType("Date");

    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of the values of a Java class. */
    public static DataType of(Class<?> type) {
        if (BigDecimal.class.isAssignableFrom(type)) {
            return BigDecimalType;
        }
        if (Long.class == type) {
            return LongType;
        }
        if (Integer.class == type || Short.class == type) {
            return IntegerType;
        }
        if (String.class == type) {
            return StringType;
        }
        if (Boolean.class == type) {
            return BooleanType;
        }
        return java.util.Date.class.isAssignableFrom(type) ? DateType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
