// Stand-in for the platform's row meta: the fields of a data set, found by name in any case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;

    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    /** The index of a field; an unknown name is an error. */
    public int getFieldIndex(String name) {
        Integer index = indexes.get(name.toLowerCase());
        if (index == null) {
            throw new IllegalArgumentException("No field " + name + " in the data set");
        }
        return index;
    }
}
