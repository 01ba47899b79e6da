// Stand-in for the platform's data set: rows in memory with their row meta. Reading rows (next or
// a for-each) consumes them, as on the platform; copy() gives a fresh set of the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** The rows not yet read, as plain value arrays in field order. */
    public List<Object[]> remainingRows() {
        return rows.subList(cursor, rows.size());
    }

    /** Reads the rows not yet read, each as a map of field name to value. */
    public List<Map<String, Object>> toMaps() {
        List<Map<String, Object>> maps = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        while (hasNext()) {
            Object[] row = rows.get(cursor++);
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i].getName(), row[i]);
            }
            maps.add(values);
        }
        return maps;
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(remainingRows()));
    }

    /**
     * Each item is an expression (see Expression) with an optional alias: "f", "f a", "expr as a".
     */
    public DataSet select(String... expressions) {
        Field[] fields = new Field[expressions.length];
        Expression.Node[] nodes = new Expression.Node[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            String item = expressions[i].trim();
            int as = item.toLowerCase().lastIndexOf(" as ");
            String[] parts = item.split("\\s+");
            String expression = as > 0 ? item.substring(0, as) : parts.length == 2 ? parts[0] : item;
            String alias = as > 0 ? item.substring(as + 4).trim() : parts[parts.length - 1];
            String source = Expression.fieldName(expression);
            nodes[i] = Expression.parse(expression);
            fields[i] = new Field(alias, source != null ? rowMeta.getFields()[rowMeta.getFieldIndex(source)].getDataType() : null);
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : remainingRows()) {
            Object[] values = new Object[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                values[i] = nodes[i].eval(name -> row[rowMeta.getFieldIndex(name)], Map.of());
                if (fields[i].getDataType() == null && values[i] != null) {
                    fields[i] = new Field(fields[i].getName(), DataType.of(values[i].getClass()));
                }
            }
            selected.add(values);
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].getDataType() == null ? new Field(fields[i].getName(), DataType.AnyType) : fields[i];
        }
        return new DataSet(new RowMeta(fields), selected);
    }

    public DataSet filter(String expression) {
        return filter(expression, Map.of());
    }

    /** Keeps the rows for which the condition holds; "f in name" reads the collection under name. */
    public DataSet filter(String expression, Map<String, Object> variables) {
        Expression.Node condition = Expression.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : remainingRows()) {
            if (Boolean.TRUE.equals(condition.eval(name -> row[rowMeta.getFieldIndex(name)], variables))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Adds fields that hold no value. */
    public DataSet addNullField(String... names) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFields().length + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[rowMeta.getFields().length + i] = new Field(names[i], DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        remainingRows().forEach(row -> rows.add(Arrays.copyOf(row, fields.length)));
        return new DataSet(new RowMeta(fields), rows);
    }

    /** The rows of both sets, fields matched by position. */
    public DataSet union(DataSet other) {
        List<Object[]> rows = new ArrayList<>(remainingRows());
        rows.addAll(other.remainingRows());
        return new DataSet(rowMeta, rows);
    }

    /** The rows without repeats, in the order they first occur. */
    public DataSet distinct() {
        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        remainingRows().forEach(row -> rows.putIfAbsent(Arrays.asList(row), row));
        return new DataSet(rowMeta, new ArrayList<>(rows.values()));
    }

    public DataSet limit(int offset, int limit) {
        List<Object[]> remaining = remainingRows();
        int from = Math.min(Math.max(offset, 0), remaining.size());
        return new DataSet(rowMeta, new ArrayList<>(remaining.subList(from, Math.min(remaining.size(), from + Math.max(limit, 0)))));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public CachedDataSet cache(CacheHint cacheHint) {
        return Algo.putCacheDataSet(copy());
    }

    @Override
    public void close() {
        // rows in memory: nothing to release
    }
}
