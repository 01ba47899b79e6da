// Part of the platform stand-in: turns an entity query (select list, filters, order, top) into SQL
// over the one mapping (entity = table, property = column, a reference column joins the table that
// its comment names, <prop>_id = prop, an entry joins the table <entity>_<entry> on parentid; a
// flex field of a dynamic entity type, or assgrp_<flex>.<entity> on a row with an assgrp, joins the
// assist group rows in gl_assist_bd) and runs it on the stand-in database.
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

import kd.bos.algo.DataSet;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class EntitySql {

    private static final Set<String> COMPARES = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "like");

    private final MainEntityType entityType;

    private final StringBuilder joins = new StringBuilder();

    private final Map<String, String> joinAliases = new HashMap<>();

    private final List<Object> joinParams = new ArrayList<>();

    private final List<Object> params = new ArrayList<>();

    private EntitySql(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public static DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(new MainEntityType(entityName), selectFields, filters, orderBys, top);
    }

    /** Runs the query; each field of the result is named by the alias of a selected field, or its path. */
    public static DataSet query(MainEntityType entityType, String selectFields, QFilter[] filters, String orderBys, int top) {
        EntitySql sql = new EntitySql(entityType);
        List<String> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            selects.add(sql.column(parts[0]) + " AS \"" + parts[parts.length - 1] + "\"");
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
        String text = "SELECT " + String.join(", ", selects) + " FROM " + entityType.getName() + " t0" + sql.joins
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions))
                + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders))
                + (top >= 0 ? " LIMIT " + top : "");
        List<Object> allParams = new ArrayList<>(sql.joinParams);
        allParams.addAll(sql.params);
        return StandInDatabase.query(text, allParams);
    }

    private String column(String path) {
        Boolean innerJoin = entityType.getFlexFields().get(path.toLowerCase());
        if (innerJoin != null) {
            return joinFlex("t0", path.toLowerCase(), innerJoin) + ".assval";
        }
        String[] steps = path.toLowerCase().split("\\.");
        String alias = "t0";
        String table = entityType.getName();
        for (int i = 0; i < steps.length; i++) {
            Map<String, String> columns = StandInDatabase.getColumns(table);
            String step = steps[i];
            if (!columns.containsKey(step) && step.endsWith("_id")) {
                step = step.substring(0, step.length() - 3);
            }
            if (!columns.containsKey(step) && step.startsWith("assgrp_") && columns.containsKey("assgrp") && i + 2 < steps.length) {
                // assgrp_<flex>.<entity>.<p>: the value of the flex in the row's assist group, an id of <entity>
                String flexAlias = joinFlex(alias, step.substring(7), false);
                table = steps[++i];
                alias = join(flexAlias + "." + table, table, "id", flexAlias + ".assval");
                continue;
            }
            if (!columns.containsKey(step) && StandInDatabase.getColumns(table + "_" + step).containsKey("parentid")) {
                alias = join(alias + "." + step, table + "_" + step, "parentid", alias + ".id");
                table = table + "_" + step;
                if (i == steps.length - 1) {
                    return alias + ".id";
                }
                continue;
            }
            if (!columns.containsKey(step)) {
                throw new IllegalArgumentException("Entity " + table + " has no property " + steps[i] + " (" + path + ")");
            }
            String refEntity = columns.get(step);
            if (i == steps.length - 1 || (i == steps.length - 2 && "id".equals(steps[i + 1]))) {
                return alias + ".\"" + step.toUpperCase() + "\"";
            }
            if (refEntity.isEmpty()) {
                throw new IllegalArgumentException("Property " + steps[i] + " of " + table + " is no reference (" + path + ")");
            }
            alias = join(alias + "." + step, refEntity, "id", alias + ".\"" + step.toUpperCase() + "\"");
            table = refEntity;
        }
        throw new IllegalArgumentException("Empty property path");
    }

    /** Joins a table once for each path, on table.column = the given column; returns its alias. */
    private String join(String joinPath, String table, String column, String on) {
        String refAlias = joinAliases.get(joinPath);
        if (refAlias == null) {
            refAlias = "t" + (joinAliases.size() + 1);
            joinAliases.put(joinPath, refAlias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(refAlias)
                    .append(" ON ").append(refAlias).append('.').append(column).append(" = ").append(on);
        }
        return refAlias;
    }

    /** Joins the assist-group row of a flex for the rows of an alias; returns its alias. */
    private String joinFlex(String ownerAlias, String flex, boolean innerJoin) {
        String refAlias = joinAliases.get(ownerAlias + ".assgrp_" + flex);
        if (refAlias == null) {
            refAlias = "t" + (joinAliases.size() + 1);
            joinAliases.put(ownerAlias + ".assgrp_" + flex, refAlias);
            joins.append(innerJoin ? " INNER JOIN" : " LEFT JOIN").append(" gl_assist_bd ").append(refAlias).append(" ON ")
                    .append(refAlias).append(".hg = ").append(ownerAlias).append(".assgrp AND ").append(refAlias).append(".asstype = ?");
            joinParams.add(flex);
        }
        return refAlias;
    }

    private String condition(QFilter filter) {
        String condition = compare(filter);
        for (QFilter and : filter.getAndFilters()) {
            condition += " AND " + condition(and);
        }
        return filter.getAndFilters().isEmpty() ? condition : "(" + condition + ")";
    }

    private String compare(QFilter filter) {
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
