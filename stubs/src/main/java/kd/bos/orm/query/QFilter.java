// Stand-in for the platform's ORM filter: one condition on an entity property path, and the
// conditions and-ed to it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> andFilters = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getAndFilters() {
        return andFilters;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            andFilters.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (andFilters.isEmpty() ? "" : " and " + andFilters);
    }
}
