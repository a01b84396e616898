// Stand-in for the host platform's query filter: a condition, or two joined by and / or, that the
// stand-in store (stub.Store) tests on its rows. Numbers compare by value whatever their boxed type;
// a Date compares as yyyy-MM-dd text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final QFilter left;
    private final QFilter right;
    private final boolean isOr;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null, false);
    }

    private QFilter(String property, String cp, Object value, QFilter left, QFilter right, boolean isOr) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.left = left;
        this.right = right;
        this.isOr = isOr;
    }

    public QFilter and(QFilter other) {
        return new QFilter(null, null, null, this, other, false);
    }

    public QFilter or(QFilter other) {
        return new QFilter(null, null, null, this, other, true);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Tests a row. valuesOf gives every value a property path reaches in the row (several where the
     * path runs through an entry collection); the condition holds when one of them matches.
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        if (left != null) {
            return isOr ? left.test(valuesOf) || right.test(valuesOf) : left.test(valuesOf) && right.test(valuesOf);
        }
        for (Object v : valuesOf.apply(property)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return v != null && in(v);
            case "not in":
                return v != null && !in(v);
            case "like":
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(plain(v).toString()).matches();
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        for (Object candidate : values) {
            if (candidate != null && compare(v, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object o) {
        return o instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) o) : o;
    }
}
