// Stand-in for the platform's data set: rows in memory with their row meta. Reading rows (next or
// a for-each) consumes them, as on the platform; copy() gives a fresh set of the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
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

    /** Each expression is a field name, optionally followed by an alias ("f a" or "f as a"). */
    public DataSet select(String... expressions) {
        Field[] fields = new Field[expressions.length];
        int[] sources = new int[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            String[] parts = expressions[i].trim().split("\\s+");
            if (parts.length > 3 || (parts.length == 3 && !"as".equalsIgnoreCase(parts[1]))) {
                throw new IllegalArgumentException("Unsupported select expression " + expressions[i]);
            }
            sources[i] = rowMeta.getFieldIndex(parts[0]);
            fields[i] = new Field(parts[parts.length - 1], rowMeta.getFields()[sources[i]].getDataType());
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : remainingRows()) {
            Object[] values = new Object[sources.length];
            for (int i = 0; i < sources.length; i++) {
                values[i] = row[sources[i]];
            }
            selected.add(values);
        }
        return new DataSet(new RowMeta(fields), selected);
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
