// Stand-in for the host platform: a condition on a property path ("=", "in", "not in"), with further "and" conditions.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object meets this condition and every "and" condition. */
    public boolean test(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property, found);
        // Any operator other than "=" and "not in" is treated as "in" here, unlike the platform's
        // QFilter, which also has comparisons such as ">" and "like".
        boolean anyMatch = found.stream().anyMatch(v -> "=".equals(cp) ? same(v, value) : contains(value, v));
        return ("not in".equals(cp) ? !anyMatch : anyMatch) && ands.stream().allMatch(f -> f.test(object));
    }

    /** The values at the path: references are walked and every row of a collection is visited; a reference ends as its pk. */
    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, found));
        } else if (path.isEmpty()) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) current;
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            collect(object.get(head), dot < 0 ? "" : path.substring(dot + 1), found);
        }
    }

    private static boolean contains(Object values, Object v) {
        Collection<?> items = values instanceof Object[] ? Arrays.asList((Object[]) values) : (Collection<?>) values;
        return items.stream().anyMatch(item -> same(item, v));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }
}
