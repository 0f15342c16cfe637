// Stand-in of the host platform: the in-memory entity store behind the service helpers. Records
// are kept per entity by id; loads hand out copies, saves keep copies, references are re-read.
// An entity whose metadata names a table has one copy: a save writes its row there (the columns the
// table has, see EntityMetadataCache), and a read first takes in what raw SQL inserted, updated or
// deleted there since the store last saw the row.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    /** Ids run, as the platform's do, beyond the int range. */
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    /** Per entity with a table: its column to its field, and the row of each record as last seen there. */
    private static final Map<String, Map<String, DynamicProperty>> COLUMNS = new HashMap<>();
    private static final Map<String, Map<Object, Map<String, Object>>> ROWS = new HashMap<>();
    private static final Set<String> PULLING = new HashSet<>();

    private Store() {
    }

    public static synchronized void reset() {
        DATA.clear();
        ROWS.clear();
        IDS.set(FIRST_ID);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        Object n = QFilter.normalize(id);
        return n instanceof BigDecimal ? ((BigDecimal) n).toPlainString() : n == null ? null : n.toString();
    }

    /** A new record of the entity, not yet stored. */
    public static DynamicObject create(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Stores a copy of the record (giving it and its rows ids where they have none); answers the id. */
    public static synchronized Object save(DynamicObject record) {
        assignIds(record);
        DynamicObject stored = copy(record);
        table(record.getDataEntityType().getName()).put(key(record.getPkValue()), stored);
        push(stored);
        return record.getPkValue();
    }

    /** Puts a record in and answers it: for the start and the tests. */
    public static DynamicObject put(String entity, Object... namesAndValues) {
        DynamicObject record = create(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        save(record);
        return get(entity, record.getPkValue());
    }

    private static void assignIds(DynamicObject record) {
        if (record.getPkValue() == null || QFilter.normalize(record.getPkValue()).toString().equals("0")) {
            record.setPkValue(newId());
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    /** The stored record itself (not a copy), or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        if (entity == null) {
            return null;
        }
        pull(entity);
        return table(entity).get(key(id));
    }

    public static synchronized boolean delete(String entity, Object id) {
        if (!tableColumns(entity).isEmpty()) {
            DB.execute(null, "DELETE FROM " + tableName(entity) + " WHERE fid = ?", new Object[] {id});
            rows(entity).remove(key(id));
        }
        return table(entity).remove(key(id)) != null;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        pull(entity);
        return new ArrayList<>(table(entity).values());
    }

    private static String tableName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getAlias();
    }

    private static Map<Object, Map<String, Object>> rows(String entity) {
        return ROWS.computeIfAbsent(entity.toLowerCase(), k -> new HashMap<>());
    }

    /** Column to field of an entity whose metadata names a table: the fields (not id) whose column the table has. */
    private static Map<String, DynamicProperty> tableColumns(String entity) {
        return COLUMNS.computeIfAbsent(entity.toLowerCase(), k -> {
            Map<String, DynamicProperty> columns = new LinkedHashMap<>();
            String table = tableName(entity);
            if (table == null) {
                return columns;
            }
            Set<String> has = new HashSet<>();
            for (Map<String, Object> row : DB.rows("SELECT LOWER(COLUMN_NAME) c FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE UPPER(TABLE_NAME) = UPPER(?)", table)) {
                has.add((String) row.get("c"));
            }
            for (Object p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                DynamicProperty prop = (DynamicProperty) p;
                String column = "f" + prop.getName().toLowerCase();
                column = prop.getAlias() != null ? prop.getAlias().toLowerCase()
                    : prop instanceof BasedataProp && has.contains(column + "id") ? column + "id" : column;
                if (!(prop instanceof EntryProp) && !"id".equals(prop.getName()) && has.contains(column)) {
                    columns.put(column, prop);
                }
            }
            return columns;
        });
    }

    /** Writes the record's row (a reference as its id, 0 for none; a boolean as 1 or 0) and keeps it as seen. */
    private static void push(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        Map<String, DynamicProperty> columns = tableColumns(entity);
        if (columns.isEmpty()) {
            return;
        }
        List<Object> values = new ArrayList<>();
        values.add(record.getPkValue());
        for (DynamicProperty prop : columns.values()) {
            Object value = record.get(prop.getName());
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                : value != null ? value : prop instanceof BasedataProp ? 0L : prop.getDefaultValue();
            value = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
            values.add(value == null || value instanceof Number || value instanceof java.util.Date ? value : value.toString());
        }
        String table = tableName(entity);
        DB.execute(null, "MERGE INTO " + table + " (fid, " + String.join(", ", columns.keySet()) + ") KEY (fid) VALUES (?"
            + ", ?".repeat(columns.size()) + ")", values.toArray());
        rows(entity).put(key(record.getPkValue()), DB.rows("SELECT * FROM " + table + " WHERE fid = ?", record.getPkValue()).get(0));
    }

    /**
     * Brings the records in line with the entity's table: a row no record has becomes one, a column that
     * changed since last seen overwrites its field (an id the reference), a row gone takes its record along.
     */
    private static void pull(String entity) {
        Map<String, DynamicProperty> columns = tableColumns(entity);
        if (columns.isEmpty() || !PULLING.add(entity.toLowerCase())) {
            return;
        }
        try {
            Map<Object, DynamicObject> records = table(entity);
            Map<Object, Map<String, Object>> seen = rows(entity);
            Set<Object> ids = new HashSet<>();
            for (Map<String, Object> row : DB.rows("SELECT * FROM " + tableName(entity))) {
                Object id = key(row.get("fid"));
                ids.add(id);
                DynamicObject record = records.get(id);
                Map<String, Object> last = seen.getOrDefault(id, row);
                if (record == null) {
                    record = create(entity);
                    record.setPkValue(row.get("fid"));
                    records.put(id, record);
                    last = Collections.emptyMap();
                }
                for (Map.Entry<String, DynamicProperty> column : columns.entrySet()) {
                    Object value = row.get(column.getKey());
                    if (!Objects.equals(value, last.get(column.getKey()))) {
                        DynamicProperty prop = column.getValue();
                        record.set(prop.getName(), value instanceof java.util.Date ? new java.util.Date(((java.util.Date) value).getTime())
                            : prop instanceof BooleanProp && value != null ? "1".equals(value.toString()) : value);
                    }
                }
                seen.put(id, row);
            }
            for (Object id : new ArrayList<>(seen.keySet())) {
                if (!ids.contains(id)) {
                    seen.remove(id);
                    records.remove(id);
                }
            }
        } finally {
            PULLING.remove(entity.toLowerCase());
        }
    }

    /** Copies of the records that every filter holds for. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            if (holds(record, filters, new HashMap<>())) {
                found.add(copy(record));
            }
        }
        return found;
    }

    static boolean holds(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.evaluate(path -> values(record, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattened rows: one per record, or one per entry row where a selected or filtered path runs
     * through an entry; keyed by the selected paths or their aliases ("org.number as orgnum").
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys,
        int top) {
        List<String[]> columns = columns(selectFields);
        if (columns.size() == 1 && "*".equals(columns.get(0)[0])) {
            columns.clear();
            for (Object p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                String name = ((DynamicProperty) p).getName();
                if (!(p instanceof EntryProp)) {
                    columns.add(new String[] {name, name});
                }
            }
        }
        Set<String> sums = new HashSet<>();
        for (String[] column : columns) {
            if (column[0].toLowerCase().matches("sum\\(.+\\)")) {
                column[0] = column[0].substring(4, column[0].length() - 1);
                sums.add(column[1]);
            }
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        collectPaths(filters, paths);
        List<String> entries = entryPaths(EntityMetadataCache.getDataEntityType(entity), paths);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            for (Map<String, DynamicObject> bound : bindings(record, entries)) {
                if (holds(record, filters, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] column : columns) {
                        List<Object> values = values(record, column[0], bound);
                        row.values().put(column[1], values.isEmpty() ? null : values.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        if (!sums.isEmpty()) {
            rows = Collections.singletonList(total(rows, rowType, columns, sums));
        }
        sort(rows, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top >= 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    /** The one row of an aggregate query: the summed columns' totals, the others' first values. */
    private static DynamicObject total(List<DynamicObject> rows, DynamicObjectType rowType, List<String[]> columns,
        Set<String> sums) {
        DynamicObject total = new DynamicObject(rowType);
        for (String[] column : columns) {
            Object value = rows.isEmpty() ? null : rows.get(0).get(column[1]);
            if (sums.contains(column[1])) {
                value = rows.stream().map(r -> r.getBigDecimal(column[1])).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            total.values().put(column[1], value);
        }
        return total;
    }

    private static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            columns.add(new String[] {words[0], words[words.length - 1]});
        }
        return columns;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.add(filter.getProperty());
                    filter.getNests(true).forEach(n -> paths.add(n.getFilter().getProperty()));
                }
            }
        }
    }

    /** The entry paths (outer first) that the given paths run through. */
    private static List<String> entryPaths(DynamicObjectType type, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType current = type;
            String prefix = "";
            for (String segment : path.split("\\.")) {
                DynamicProperty prop = current == null ? null : current.getProperty(segment);
                if (!(prop instanceof EntryProp)) {
                    break;
                }
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                current = ((EntryProp) prop).getItemType();
            }
        }
        entries.sort(Comparator.comparingInt(String::length));
        return entries;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = entry.lastIndexOf('.');
            for (Map<String, DynamicObject> bound : result) {
                DynamicObject owner = dot < 0 ? record : bound.get(entry.substring(0, dot));
                Object rows = owner == null ? null : owner.get(dot < 0 ? entry : entry.substring(dot + 1));
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(entry, null);
                    next.add(b);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(entry, row);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    /** Every value the path takes on the record; references answer their ids at the end of a path. */
    static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(record, Arrays.asList(path.split("\\.")), 0, "", bound, out);
        return out;
    }

    private static void walk(DynamicObject current, List<String> segments, int index, String prefix,
        Map<String, DynamicObject> bound, List<Object> out) {
        if (current == null) {
            out.add(null);
            return;
        }
        String segment = segments.get(index);
        String here = prefix.isEmpty() ? segment : prefix + "." + segment;
        if (index == segments.size() - 1 && !(current.getDataEntityType() != null
            && current.getDataEntityType().getProperty(segment) instanceof EntryProp)) {
            Object value = current.get(segment);
            if (value == null && !segment.equalsIgnoreCase("id") && current.values().containsKey(String.join(".", segments.subList(index, segments.size())))) {
                value = current.values().get(segment);
            }
            out.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return;
        }
        Object value = current.get(segment);
        if (value instanceof DynamicObjectCollection) {
            if (bound.containsKey(here)) {
                walkNext(bound.get(here), segments, index, here, bound, out);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    walkNext(row, segments, index, here, bound, out);
                }
            }
        } else {
            walkNext(value instanceof DynamicObject ? (DynamicObject) value : null, segments, index, here, bound, out);
        }
    }

    private static void walkNext(DynamicObject next, List<String> segments, int index, String here,
        Map<String, DynamicObject> bound, List<Object> out) {
        if (index + 1 < segments.size()) {
            walk(next, segments, index + 1, here, bound, out);
        } else {
            out.add(next == null ? null : next.getPkValue());
        }
    }

    public static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(words[0]), b.get(words[0]));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static int compareValues(Object a, Object b) {
        QFilter probe = new QFilter("v", "<", b);
        if (probe.evaluate(p -> java.util.Collections.singletonList(a))) {
            return -1;
        }
        return new QFilter("v", "=", b).evaluate(p -> java.util.Collections.singletonList(a)) ? 0 : 1;
    }

    /** A deep copy, as loaded from the database: entry rows copied, references re-read from the store where stored. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                value = copied;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = ref.getDataEntityType() == null ? null : get(ref.getDataEntityType().getName(), ref.getPkValue());
                value = stored != null ? stored : ref;
            }
            copy.values().put(e.getKey(), value);
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    public static List<DynamicObject> copies(Collection<DynamicObject> records) {
        List<DynamicObject> list = new ArrayList<>();
        records.forEach(r -> list.add(copy(r)));
        return list;
    }
}
