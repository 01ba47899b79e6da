// Stand-in for the platform's data object: the values of one entity row by property name; a loaded
// reference is a nested data object and an entry is a collection of them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.db.StandInDatabase;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values;

    /** A new object of the type: a number is 0, a flag false, anything else empty. */
    public DynamicObject(DynamicObjectType type) {
        this(type, new HashMap<>());
        for (Field field : StandInDatabase.query("SELECT * FROM " + type.getName() + " WHERE 1 = 0", new ArrayList<>()).getRowMeta().getFields()) {
            DataType dataType = field.getDataType();
            values.put(field.getName().toLowerCase(), dataType == DataType.BigDecimalType ? BigDecimal.ZERO
                    : dataType == DataType.BooleanType ? Boolean.FALSE : null);
        }
    }

    public DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A property, a dotted path through loaded references, or <reference>_id for its id. */
    public Object get(String property) {
        int dot = property.indexOf('.');
        if (!values.containsKey(property) && property.endsWith("_id") && values.containsKey(property.substring(0, property.length() - 3))) {
            Object reference = values.get(property.substring(0, property.length() - 3));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).get("id") : reference;
        }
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

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : value != null && "1".equals(value.toString());
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String property) {
        return (Date) get(property);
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
