// Part of the platform stand-in: turns an entity query (select list, filters, order, top) into SQL
// over the one mapping (entity = table, property = column, a reference column joins the table that
// its comment names, <prop>_id = prop) and runs it on the stand-in database.
package kd.bos.orm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;

public class EntitySql {

    private static final Set<String> COMPARES = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "like");

    private final String entityName;

    private final StringBuilder joins = new StringBuilder();

    private final Map<String, String> joinAliases = new HashMap<>();

    private final List<Object> params = new ArrayList<>();

    private EntitySql(String entityName) {
        this.entityName = entityName;
    }

    /** Runs the query; each row maps the alias of each selected field (or its path) to its value. */
    public static List<Map<String, Object>> query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        EntitySql sql = new EntitySql(entityName);
        List<String> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            String alias = parts[parts.length - 1];
            selects.add(sql.column(parts[0]) + " AS \"" + alias + "\"");
        }
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(sql.condition(filter));
            }
        }
        List<String> orders = new ArrayList<>();
        if (orderBys != null && !orderBys.isBlank()) {
            for (String order : orderBys.split(",")) {
                String[] parts = order.trim().split("\\s+");
                orders.add(sql.column(parts[0]) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
            }
        }
        String text = "SELECT " + String.join(", ", selects) + " FROM " + entityName + " t0" + sql.joins
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions))
                + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders))
                + (top >= 0 ? " LIMIT " + top : "");
        return StandInDatabase.query(text, sql.params);
    }

    private String column(String path) {
        String[] steps = path.split("\\.");
        String alias = "t0";
        String table = entityName;
        String joined = "";
        for (int i = 0; i < steps.length; i++) {
            Map<String, String> columns = StandInDatabase.getColumns(table);
            String step = steps[i].toLowerCase();
            if (!columns.containsKey(step) && step.endsWith("_id")) {
                step = step.substring(0, step.length() - 3);
            }
            if (!columns.containsKey(step)) {
                throw new IllegalArgumentException("Entity " + table + " has no property " + steps[i] + " (" + path + ")");
            }
            String refEntity = columns.get(step);
            boolean last = i == steps.length - 1 || (i == steps.length - 2 && "id".equalsIgnoreCase(steps[i + 1]));
            if (last) {
                return alias + "." + step;
            }
            if (refEntity.isEmpty()) {
                throw new IllegalArgumentException("Property " + steps[i] + " of " + table + " is no reference (" + path + ")");
            }
            joined += "." + step;
            String refAlias = joinAliases.get(joined);
            if (refAlias == null) {
                refAlias = "t" + (joinAliases.size() + 1);
                joinAliases.put(joined, refAlias);
                joins.append(" LEFT JOIN ").append(refEntity).append(' ').append(refAlias)
                        .append(" ON ").append(refAlias).append(".id = ").append(alias).append('.').append(step);
            }
            alias = refAlias;
            table = refEntity;
        }
        throw new IllegalArgumentException("Empty property path");
    }

    private String condition(QFilter filter) {
        String column = column(filter.getProperty());
        String cp = filter.getCP().trim().toLowerCase();
        Object value = filter.getValue();
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            values.forEach(item -> params.add(jdbcValue(item)));
            return column + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("Unsupported compare type " + filter.getCP());
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(jdbcValue(value));
        return column + " " + cp.toUpperCase() + " ?";
    }

    private static Object jdbcValue(Object value) {
        return value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value;
    }
}
