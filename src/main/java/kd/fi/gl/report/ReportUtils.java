/*
 * Collects a DataSet's column names from its row metadata, keeping field order; a set with no
 * fields gives an empty list.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;

/**
 * 报表工具
 */
public class ReportUtils {

    /**
     * @return 数据集的字段名，按字段顺序
     */
    public static List<String> getSetField(DataSet dataSet) {
        List<String> names = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            names.add(field.getName());
        }
        return names;
    }
}
