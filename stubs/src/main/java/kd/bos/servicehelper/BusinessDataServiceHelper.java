// Stand-in for the platform's business-data helper: loads data objects. A reference comes as a
// nested object with its own fields; "entry.p" loads the entry collection (table <entity>_<entry>,
// rows by parentid in seq order) with its property p; no select list loads every property and
// every entry.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null).toArray(new DynamicObject[0]);
    }

    /**
     * Each call here reads straight from the database through the same load as the other methods
     * and keeps no cache, unlike the platform's helper, which serves the objects from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        load(entityName, selectProperties, filters, null).forEach(object -> objects.put(object.get("id"), object));
        return objects;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(load(entityName, null, filters, null));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters, null));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return first(load(entityName, selectProperties, new QFilter("id", "=", pk).toArray(), null));
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    private static List<DynamicObject> load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<String, String> columns = StandInDatabase.getColumns(entityName);
        Set<String> properties = new LinkedHashSet<>(List.of("id"));
        Map<String, List<String>> entries = new LinkedHashMap<>();
        if (selectProperties == null) {
            properties.addAll(columns.keySet());
            for (String table : StandInDatabase.getTables()) {
                if (table.startsWith(entityName.toLowerCase() + "_") && StandInDatabase.getColumns(table).containsKey("parentid")) {
                    entries.put(table.substring(entityName.length() + 1), null);
                }
            }
        } else {
            for (String property : selectProperties.split(",")) {
                String[] parts = property.trim().toLowerCase().split("\\.", 2);
                if (columns.containsKey(parts[0])) {
                    properties.add(parts[0]);
                } else if (StandInDatabase.getColumns(entityName + "_" + parts[0]).containsKey("parentid")) {
                    entries.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts.length > 1 ? parts[1] : "id");
                } else {
                    throw new IllegalArgumentException("Entity " + entityName + " has no property " + property.trim());
                }
            }
        }
        List<DynamicObject> objects = QueryServiceHelper.query(entityName, String.join(",", properties), filters, orderBy, -1);
        for (DynamicObject object : objects) {
            for (String property : properties) {
                String refEntity = columns.get(property);
                Object id = object.get(property);
                if (refEntity != null && !refEntity.isEmpty()) {
                    object.set(property, id == null ? null : QueryServiceHelper.queryOne(refEntity,
                            String.join(",", StandInDatabase.getColumns(refEntity).keySet()), new QFilter("id", "=", id).toArray()));
                }
            }
            entries.forEach((entry, entryProperties) -> {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.addAll(load(entityName + "_" + entry, entryProperties == null ? null : String.join(",", entryProperties),
                        new QFilter("parentid", "=", object.get("id")).toArray(), "seq"));
                object.set(entry, collection);
            });
        }
        return objects;
    }
}
