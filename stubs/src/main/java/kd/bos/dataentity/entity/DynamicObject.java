// Stand-in for the platform's data object: the values of one entity row by property name; a loaded
// reference is a nested data object and an entry is a collection of them.
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values;

    public DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A property, or a dotted path through loaded references. */
    public Object get(String property) {
        int dot = property.indexOf('.');
        if (values.containsKey(property) || dot < 0) {
            return values.get(property);
        }
        Object reference = values.get(property.substring(0, dot));
        return reference instanceof DynamicObject ? ((DynamicObject) reference).get(property.substring(dot + 1)) : null;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public long getLong(String property) {
        Object value = get(property);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String property) {
        Object value = get(property);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }
}
