/*
 * Stands in for the platform's query filter: property, compare type ("=", ">" or "in") and value,
 * matched against stored objects. A dotted property walks into a referenced object or across the
 * rows of an entry; a referenced object compares by its key, numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Matches objects in memory and knows only "=", ">" and "in", throwing IllegalArgumentException
 * for any other compare type, where the platform's QFilter builds a database query. Here ">" is
 * false unless both sides turn into numbers, and a path that meets a missing object matches
 * nothing.
 */
public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    /** Stand-in only, for the store: whether the object meets this filter. */
    public boolean test(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property.split("\\."), 0, found);
        return found.stream().anyMatch(this::matches);
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, index, found));
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        }
    }

    private boolean matches(Object actual) {
        switch (compareType) {
            case "=":
                return same(actual, value);
            case ">":
                Object left = normalize(actual);
                Object right = normalize(value);
                return left instanceof BigDecimal && right instanceof BigDecimal
                        && ((BigDecimal) left).compareTo((BigDecimal) right) > 0;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                        : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                return values.stream().anyMatch(one -> same(actual, one));
            default:
                throw new IllegalArgumentException("compare type not supported: " + compareType);
        }
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
