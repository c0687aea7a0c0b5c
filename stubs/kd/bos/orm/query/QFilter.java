/*
 * Stand-in of the host platform: a filter on one property (=, !=, in, <=, >=);
 * and() adds to the same filter. Values compare as their id/number/text, dates in order.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean test(DynamicObject row) {
        Object field = row.getPlainValue(property);
        boolean matches;
        switch (cp) {
            case "=":
                matches = same(field, value);
                break;
            case "!=":
                matches = !same(field, value);
                break;
            case "in":
                matches = ((Collection<?>) value).stream().anyMatch(v -> same(field, v));
                break;
            case "<=":
                matches = field != null && value != null && compare(field, value) <= 0;
                break;
            case ">=":
                matches = field != null && value != null && compare(field, value) >= 0;
                break;
            default:
                // Only these five compare strings work here; others that the platform's QFilter
                // accepts, such as ">", "<" or "like", throw.
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        return matches && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static boolean same(Object field, Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return Objects.equals(field == null ? null : field.toString(), plain == null ? null : plain.toString());
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object field, Object value) {
        return ((Comparable<Object>) field).compareTo(value);
    }
}
