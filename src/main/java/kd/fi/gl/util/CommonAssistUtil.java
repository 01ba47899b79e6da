/*
 * Reads the common-assist setup of an org and book type, and builds the entry field name for a
 * dimension's sequence number.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 公共维度工具
 */
public class CommonAssistUtil {

    /**
     * @return 组织、账簿类型的各公共维度的值来源，按 comassist 序号排列
     */
    public static List<String> getComAssistValSource(long orgId, long bookTypeId) {
        List<String> valueSources = new ArrayList<>();
        // ComAssistTable.get returns an Optional, so when the pair has no table the list comes
        // back empty.
        ComAssistTable.get(orgId, bookTypeId).ifPresent(table -> {
            for (CommonAssist commonAssist : table.getCommonAssists()) {
                valueSources.add(commonAssist.valueSource);
            }
        });
        return valueSources;
    }

    /**
     * @return 第 seq 个公共维度的分录字段，如 comassist1
     */
    public static String getComassistField(int seq) {
        // The sequence number is appended as is, so seq 3 gives comassist3, and no range check is
        // made.
        return "comassist" + seq;
    }
}
