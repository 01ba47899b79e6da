/*
 * Recognizes the two number forms used in formula arguments: a "#"-joined standard and class, and
 * a bracketed "[start,end]" range. It also splits a range into its two ends and wraps
 * QueryServiceHelper.queryDataSet.
 */
package kd.fi.gl.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数公式工具：连续编码 [起,止] 与分类编码 标准#分类
 */
public class ReClassUtils {

    /**
     * @return 是否分类编码，如 "STD01#G01"
     */
    public static boolean isCollectionNumber(String number) {
        // Any "#" counts, so "STD#G1" qualifies, while null does not.
        return number != null && number.contains("#");
    }

    /**
     * @return 是否连续编码，如 "[1001,1122]"
     */
    public static boolean isContinueNumber(String number) {
        if (number == null) {
            return false;
        }
        String trimmed = number.trim();
        // String.split drops trailing empty strings, so "[1001,]" fails while "[,1122]" passes;
        // "[1001]" and "[1,2,3]" fail on the count.
        return trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.substring(1, trimmed.length() - 1).split(",").length == 2;
    }

    /**
     * @param trim 是否去掉起止编码两端的空白
     * @return 连续编码的 [起, 止]
     */
    public static String[] rangeNumberStrToArrays(String rangeStr, boolean trim) {
        // Expects a string that isContinueNumber accepts. With trim false, "[1001, 1122]" keeps "
        // 1122" with its leading space.
        String[] range = rangeStr.trim().substring(1, rangeStr.trim().length() - 1).split(",");
        return trim ? new String[] {range[0].trim(), range[1].trim()} : range;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static DataSet queryDataSet(String entityName, String selectFields, List<QFilter> filters) {
        // The class name serves as the algo key and no ordering is applied. The filters list must
        // not be null.
        return queryDataSet(ReClassUtils.class.getName(), entityName, selectFields, filters.toArray(new QFilter[0]), null);
    }
}
