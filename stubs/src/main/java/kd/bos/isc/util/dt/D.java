// Stand-in for the platform's loose conversions.
package kd.bos.isc.util.dt;

public class D {

    /** An int from a number or its text; null or blank gives 0. */
    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().isBlank() ? 0 : Integer.parseInt(value.toString().trim());
    }
}
