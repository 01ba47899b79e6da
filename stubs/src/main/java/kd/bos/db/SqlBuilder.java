// Stand-in for the platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public void appendIn(String column, List<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return;
        }
        sql.append(column).append(" IN (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
    }

    public void appendIn(String column, Object[] values) {
        appendIn(column, Arrays.asList(values));
    }

    String getSql() {
        return sql.toString();
    }

    List<Object> getParams() {
        return params;
    }
}
