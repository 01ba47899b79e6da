/*
 * Parses select-field descriptions and turns loose key:value text into JSON. The batch parser runs
 * the single parser on each description and fills two lists of field names and aliases, so index i
 * of one matches index i of the other. normalizeToValidJson stands apart and scans its input
 * character by character.
 */
package kd.fi.gl.service.api.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.fi.gl.common.Tuple;

public class ApiFieldsUtils {

    /**
     * 解析字段及别名
     * @param selField 形如"字段名 别名"的字段描述
     * @return 字段名和别名，无别名时别名同字段名
     */
    public static Tuple<String, String> parseFieldAndAlias(String selField) {
        if (selField == null) {
            return new Tuple<>("", "");
        }
        String trimmedName = selField.trim();
        // 检查是否包含别名，使用正则表达式分割（支持多个空白字符）
        String[] parts = trimmedName.split("\\s+");
        String fieldName = parts[0].trim();
        // An alias is taken only with exactly two tokens: "amount bal" gives (amount, bal), while
        // "amount" and "a b c" use the field name as alias. Blank input gives ("", "").
        String aliasName = (parts.length == 2) ? parts[1].trim() : fieldName;
        return new Tuple<>(fieldName, aliasName);
    }

    /**
     * 批量解析字段及别名
     * @param selFields 字段描述集合
     * @return 返回一个Tuple，第一个元素是字段名列表，第二个元素是别名列表；selFields为null或空时返回两个空列表
     */
    public static Tuple<List<String>, List<String>> parseFieldAndAliasBatch(Collection<String> selFields) {

        if (selFields == null || selFields.isEmpty()) {
            return new Tuple<>(Collections.emptyList(), Collections.emptyList());
        }
        List<String> fieldNames = new ArrayList<>(selFields.size());
        List<String> aliasNames = new ArrayList<>(selFields.size());

        for (String selField : selFields) {
            Tuple<String, String> result = parseFieldAndAlias(selField);
            fieldNames.add(result.item1);
            aliasNames.add(result.item2);
        }
        return new Tuple<>(fieldNames, aliasNames);
    }

    /**
     * 标准化JSON格式
     *
     * @param input 可能包含非标准JSON格式的输入字符串
     * @return 标准化的JSON字符串
     * example: normalizeToValidJson(key1:value1) = {"key1":"value1"}
     */
    public static String normalizeToValidJson(String input) {
        String str = input.trim();

        // 1. 基本格式处理
        if (str.matches("(?s)^\\s*\\{.*\"[\\w]+\"\\s*:.*")) {
            return str;
        }

        if (str.startsWith("{") && str.endsWith("}")) {
            str = str.substring(1, str.length() - 1);
        }

        // 2. 逐字符解析，正确处理嵌套结构
        StringBuilder result = new StringBuilder("{");
        boolean first = true;
        int i = 0;
        int len = str.length();

        while (i < len) {
            // 跳过空格和逗号
            while (i < len && (str.charAt(i) == ' ' || str.charAt(i) == ',')) {
                i++;
            }

            if (i >= len) break;

            // 提取key
            int colonIdx = str.indexOf(':', i);
            // A segment with no further colon ends the parse, so trailing text without a key is
            // dropped.
            if (colonIdx < 0) break;

            String key = str.substring(i, colonIdx).trim();
            // 移除可能存在的引号
            key = key.replaceAll("^[\"']|[\"']$", "");
            i = colonIdx + 1;

            // 跳过空格
            while (i < len && str.charAt(i) == ' ') {
                i++;
            }

            if (i >= len) break;

            // 提取value - 特殊处理嵌套数组
            StringBuilder valBuilder = new StringBuilder();

            if (str.charAt(i) == '[') {
                // 处理数组值，精确捕获到平衡的结束括号
                int bracketCount = 1;
                valBuilder.append('[');
                i++;

                while (i < len && bracketCount > 0) {
                    char c = str.charAt(i);
                    if (c == '[') bracketCount++;
                    else if (c == ']') bracketCount--;

                    // The count reaches 0 at the matching close bracket, which is still appended.
                    // So val keeps both brackets, and parsing resumes just after it.
                    if (bracketCount >= 0) {
                        valBuilder.append(c);
                    }
                    i++;
                }
            } else {
                // 处理普通值，直到下一个逗号
                while (i < len && str.charAt(i) != ',') {
                    valBuilder.append(str.charAt(i));
                    i++;
                }
            }

            String val = valBuilder.toString().trim();

            // 3. 构建JSON
            if (!first) {
                result.append(",");
            }
            first = false;

            result.append("\"").append(key).append("\":");

            // 处理值 - 特别处理数组
            if (val.startsWith("[") && val.endsWith("]")) {
                result.append("[");
                String inner = val.substring(1, val.length() - 1).trim();

                if (!inner.isEmpty()) {
                    // Items are split at every comma and each is written as a quoted string, so
                    // nested brackets are not kept as structure. Trace: a:1, b:[x, 'y'] gives
                    // {"a":"1","b":["x","y"]}.
                    String[] items = inner.split(",");
                    for (int j = 0; j < items.length; j++) {
                        if (j > 0) {
                            result.append(",");
                        }

                        String item = items[j].trim();
                        item = item.replaceAll("^[\"']|[\"']$", "");
                        result.append("\"").append(item.replace("\"", "\\\"")).append("\"");
                    }
                }

                result.append("]");
            } else {
                // Plain values always become JSON strings, with double quotes escaped and single
                // quotes kept, so numbers and booleans lose their type.
                result.append("\"").append(val.replace("\"", "\\\"")).append("\"");
            }
        }

        result.append("}");
        return result.toString();
    }
}
