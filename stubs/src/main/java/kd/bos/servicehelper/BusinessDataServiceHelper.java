// Stand-in for the platform's business-data helper: loads whole data objects, each reference as
// a nested object with its own fields and, for a full load, each entry table (<entity>_<entry>,
// rows by parentid in seq order) as a collection.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, true).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(load(entityName, null, filters, true));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters, true));
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** selectProperties null: every property and every entry; nested: references stay ids. */
    private static List<DynamicObject> load(String entityName, String selectProperties, QFilter[] filters, boolean nested) {
        Map<String, String> columns = StandInDatabase.getColumns(entityName);
        List<String> properties = new ArrayList<>();
        properties.add("id");
        if (selectProperties == null) {
            properties.addAll(columns.keySet());
        } else {
            for (String property : selectProperties.split(",")) {
                properties.add(property.trim().toLowerCase());
            }
        }
        properties = new ArrayList<>(new LinkedHashSet<>(properties));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, String.join(",", properties), filters, null, -1);
        List<DynamicObject> objects = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            for (String property : properties) {
                String refEntity = columns.get(property);
                Object id = row.get(property);
                if (nested && refEntity != null && !refEntity.isEmpty()) {
                    row.set(property, id == null ? null : first(load(refEntity, null, new QFilter("id", "=", id).toArray(), false)));
                }
            }
            if (selectProperties == null && nested) {
                for (String table : StandInDatabase.getTables()) {
                    if (table.startsWith(entityName.toLowerCase() + "_") && StandInDatabase.getColumns(table).containsKey("parentid")) {
                        DynamicObjectCollection entries = new DynamicObjectCollection();
                        entries.addAll(QueryServiceHelper.query(table, String.join(",", StandInDatabase.getColumns(table).keySet()),
                                new QFilter("parentid", "=", row.get("id")).toArray(), "seq"));
                        row.set(table.substring(entityName.length() + 1), entries);
                    }
                }
            }
            objects.add(row);
        }
        return objects;
    }
}
