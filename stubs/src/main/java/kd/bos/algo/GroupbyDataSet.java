// Stand-in for the platform's grouping of a data set: one row for each distinct key, in the order
// the keys first occur, with the summed fields added up (an empty value counts as zero).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keys = Arrays.stream(groupFields).mapToInt(meta::getFieldIndex).toArray();
        int[] sums = sumFields.stream().mapToInt(meta::getFieldIndex).toArray();
        Field[] fields = new Field[keys.length + sums.length];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getFields()[keys[i]];
        }
        for (int i = 0; i < sums.length; i++) {
            fields[keys.length + i] = new Field(meta.getFields()[sums[i]].getName(), DataType.BigDecimalType);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.remainingRows()) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int index : keys) {
                key.add(row[index]);
            }
            Object[] group = groups.computeIfAbsent(key, k -> {
                Object[] values = Arrays.copyOf(k.toArray(), fields.length);
                Arrays.fill(values, keys.length, fields.length, BigDecimal.ZERO);
                return values;
            });
            for (int i = 0; i < sums.length; i++) {
                Object value = row[sums[i]];
                if (value != null) {
                    group[keys.length + i] = ((BigDecimal) group[keys.length + i]).add(new BigDecimal(value.toString()));
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
