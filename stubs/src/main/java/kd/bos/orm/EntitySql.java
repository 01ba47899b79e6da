// Part of the platform stand-in: turns an entity query (select list, filters, order, top) into SQL
// over the one mapping (entity = table, property = column, a reference column joins the table that
// its comment names, <prop>_id = prop; a flex field of a dynamic entity type joins its assist
// group rows in gl_assist_bd) and runs it on the stand-in database.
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
            return joinFlex(path.toLowerCase(), innerJoin);
        }
        String[] steps = path.split("\\.");
        String alias = "t0";
        String table = entityType.getName();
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
            if (i == steps.length - 1 || (i == steps.length - 2 && "id".equalsIgnoreCase(steps[i + 1]))) {
                return alias + ".\"" + step.toUpperCase() + "\"";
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
                        .append(" ON ").append(refAlias).append(".id = ").append(alias).append(".\"").append(step.toUpperCase()).append('"');
            }
            alias = refAlias;
            table = refEntity;
        }
        throw new IllegalArgumentException("Empty property path");
    }

    private String joinFlex(String flex, boolean innerJoin) {
        String refAlias = joinAliases.get(flex);
        if (refAlias == null) {
            refAlias = "t" + (joinAliases.size() + 1);
            joinAliases.put(flex, refAlias);
            joins.append(innerJoin ? " INNER JOIN" : " LEFT JOIN").append(" gl_assist_bd ").append(refAlias).append(" ON ")
                    .append(refAlias).append(".hg = t0.assgrp AND ").append(refAlias).append(".asstype = ?");
            joinParams.add(flex);
        }
        return refAlias + ".assval";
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
