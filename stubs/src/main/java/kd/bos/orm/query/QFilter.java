// Stand-in of the host platform: a query condition, "property operator value", joined with others
// by and/or, and evaluated for real against the in-memory store (kd.bos.standin.Store).
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    /** Points the condition at another property. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("and", other, this));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("or", other, this));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Evaluates the condition; {@code values} answers every value a path takes on the record (more
     * than one where the path runs through an entry), and the condition holds if any of them does.
     * Joined conditions are applied left to right as written.
     */
    public boolean evaluate(Function<String, List<Object>> values) {
        boolean result = property.matches("\\d+") ? matches(new BigDecimal(property)) : values.apply(property).stream().anyMatch(this::matches)
            || (values.apply(property).isEmpty() && matches(null));
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().evaluate(values);
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case ">": return compare(actual, value) > 0;
            case "<": return compare(actual, value) < 0;
            case ">=": return compare(actual, value) >= 0;
            case "<=": return compare(actual, value) <= 0;
            case "in": return asList(value).stream().anyMatch(v -> same(actual, v));
            case "not in": return asList(value).stream().noneMatch(v -> same(actual, v));
            case "like": return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like": return actual == null || !like(actual.toString(), String.valueOf(value));
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            default: throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Brings a value to a comparable form: ids for records, names for enums, decimals for numbers. */
    public static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            Object other = x == null ? y : x;
            return other == null || "".equals(other) || BigDecimal.ZERO.equals(other);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        return compare(x, y) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof Date || y instanceof Date) {
            return Long.compare(time(x), time(y));
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            try {
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
            } catch (NumberFormatException e) {
                return x.toString().compareTo(y.toString());
            }
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return Objects.toString(x).compareTo(Objects.toString(y));
    }

    private static long time(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : new BigDecimal(v.toString()).longValue();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("c", cp);
        json.put("v", value instanceof Enum ? ((Enum<?>) value).name() : value);
        json.put("d", value instanceof Date);
        JSONArray list = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest.getOp());
            n.put("f", nest.getFilter().toJson());
            list.add(n);
        }
        json.put("n", list);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"),
            json.getBooleanValue("d") ? new Date(json.getLongValue("v")) : json.get("v"));
        JSONArray list = json.getJSONArray("n");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject n = list.getJSONObject(i);
            filter.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f")), filter));
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A condition joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        private final QFilter owner;

        public QFilterNest(String op, QFilter filter) {
            this(op, filter, null);
        }

        QFilterNest(String op, QFilter filter, QFilter owner) {
            this.op = op;
            this.filter = filter;
            this.owner = owner;
        }

        /** Takes this condition out of the filter it is joined to. */
        public void remove() {
            owner.nests.remove(this);
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The conditions joined by "and" one by one, this one first (each without its own joins). */
    public QFilter[] recombine() {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            if ("and".equals(nest.getOp())) {
                all.addAll(Arrays.asList(nest.getFilter().recombine()));
            }
        }
        return all.toArray(new QFilter[0]);
    }
}
