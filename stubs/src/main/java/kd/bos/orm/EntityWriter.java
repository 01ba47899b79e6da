// Part of the platform stand-in: writes data objects given as maps, over the one mapping. A
// reference is given as {"number": n}, {"id": i} or the id itself; an entry as a list of maps,
// written to <entity>_<entry> with parentid and seq (its place from 1, unless given). New ids are
// the table's largest id plus one. Every value is checked before anything is written.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;

public class EntityWriter {

    /** Inserts the object and its entries; returns its id. */
    public static synchronized long insert(String entityName, Map<String, Object> object) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> tables = new ArrayList<>();
        long id = plan(entityName, object, null, 0, tables, rows, new HashMap<>());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            StandInDatabase.execute("INSERT INTO " + tables.get(i) + " (" + String.join(", ", quoted(row)) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", new ArrayList<>(row.values()));
        }
        return id;
    }

    /** Sets the given properties of one object; an unknown object or property is an error. */
    public static synchronized void update(String entityName, Object id, Map<String, Object> object) {
        update(entityName, id, object, null);
    }

    /** Sets the given properties of one entry of the object parentId; an entry of another object is an error. */
    public static synchronized void updateEntry(String entryName, Object parentId, Object id, Map<String, Object> object) {
        update(entryName, id, object, parentId);
    }

    private static void update(String entityName, Object id, Map<String, Object> object, Object parentId) {
        Map<String, String> columns = StandInDatabase.getColumns(entityName);
        Map<String, Object> row = new LinkedHashMap<>();
        object.forEach((key, value) -> {
            String column = key.toLowerCase();
            if (!columns.containsKey(column)) {
                throw new IllegalArgumentException("Entity " + entityName + " has no property " + key);
            }
            row.put(column, columnValue(columns.get(column), value));
        });
        if (row.isEmpty()) {
            return;
        }
        List<String> sets = new ArrayList<>();
        quoted(row).forEach(column -> sets.add(column + " = ?"));
        List<Object> params = new ArrayList<>(row.values());
        params.add(id);
        if (parentId != null) {
            params.add(parentId);
        }
        if (StandInDatabase.execute("UPDATE " + entityName + " SET " + String.join(", ", sets) + " WHERE id = ?"
                + (parentId == null ? "" : " AND parentid = ?"), params) == 0) {
            throw new IllegalArgumentException("No " + entityName + " with id " + id + (parentId == null ? "" : " in " + parentId));
        }
    }

    @SuppressWarnings("unchecked")
    private static long plan(String table, Map<String, Object> object, Long parentId, int seq, List<String> tables,
            List<Map<String, Object>> rows, Map<String, Long> nextIds) {
        Map<String, String> columns = StandInDatabase.getColumns(table);
        long id = nextIds.computeIfAbsent(table, t -> maxId(t) + 1);
        nextIds.put(table, id + 1);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        if (parentId != null) {
            row.put("parentid", parentId);
            row.put("seq", seq);
        }
        tables.add(table);
        rows.add(row);
        object.forEach((key, value) -> {
            String column = key.toLowerCase();
            if ("id".equals(column)) {
                return;
            }
            if (columns.containsKey(column)) {
                row.put(column, columnValue(columns.get(column), value));
            } else if (value instanceof List && StandInDatabase.getColumns(table + "_" + column).containsKey("parentid")) {
                int entrySeq = 1;
                for (Object entry : (List<Object>) value) {
                    plan(table + "_" + column, (Map<String, Object>) entry, id, entrySeq++, tables, rows, nextIds);
                }
            } else {
                throw new IllegalArgumentException("Entity " + table + " has no property " + key);
            }
        });
        return id;
    }

    private static long maxId(String table) {
        try (DataSet max = StandInDatabase.query("SELECT COALESCE(MAX(id), 0) AS maxid FROM " + table, new ArrayList<>())) {
            return max.next().getLong("maxid");
        }
    }

    private static Object columnValue(String refEntity, Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> reference = (Map<?, ?>) value;
        if (reference.containsKey("id")) {
            return reference.get("id");
        }
        if (refEntity.isEmpty()) {
            throw new IllegalArgumentException("A number is given for a property that is no reference: " + value);
        }
        Object number = reference.get("number");
        List<Object> ids = new ArrayList<>();
        try (DataSet found = EntitySql.query(refEntity, "id", new QFilter("number", "=", number).toArray(), "id", 2)) {
            found.forEach(row -> ids.add(row.get("id")));
        }
        if (ids.size() != 1) {
            throw new IllegalArgumentException(refEntity + (ids.isEmpty() ? ": no record numbered " : ": several records numbered ") + number);
        }
        return ids.get(0);
    }

    private static List<String> quoted(Map<String, Object> row) {
        List<String> columns = new ArrayList<>();
        row.keySet().forEach(column -> columns.add("\"" + column.toUpperCase() + "\""));
        return columns;
    }
}
