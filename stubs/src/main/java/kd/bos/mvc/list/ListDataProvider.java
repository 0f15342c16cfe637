// Stand-in of the host platform: reads a list's rows from the store: one per record, or one per
// entry row where the list shows entry fields; each row holds its fields under their paths, and a
// path through base data ("finentry.fincard.number") also holds that base data record under its own
// path ("finentry.fincard"). A list without fields reads the records themselves.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;

/**
 * getData collects its columns in order: id; the entry's id where a field starts in an entry;
 * every base data prefix on a field's path; the field; and the first word of each order-by part.
 * For "finentry.fincard.number" that adds finentry.id, finentry.fincard and the field. It queries
 * every matching row, pages in memory with start and limit clamped to the size, and swaps each
 * base data id for a copy of its record, or null when none is found. propertyAt gives null once a
 * segment misses or follows a plain field. Summaries run one sum query per field.
 */
public class ListDataProvider {

    private String entityName;
    private QueryBuilder queryBuilder;
    private List<ListField> listFields = new ArrayList<>();

    /** The list hands the provider its entity, filters and order before it reads. */
    void setQuery(String entityName, QueryBuilder queryBuilder) {
        this.entityName = entityName;
        this.queryBuilder = queryBuilder;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public String getOrderByExpr() {
        return queryBuilder.getOrderBy();
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder query = getQueryBuilder();
        String orderBy = getOrderByExpr();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        if (listFields.isEmpty()) {
            List<DynamicObject> records = Store.load(entityName, query.getFilters());
            Store.sort(records, orderBy);
            DynamicObjectCollection all = new DynamicObjectCollection(type, null);
            all.addAll(records.subList(Math.min(start, records.size()), Math.min(start + limit, records.size())));
            return all;
        }
        Set<String> columns = new LinkedHashSet<>();
        columns.add("id");
        for (ListField field : listFields) {
            String[] segments = field.getFieldName().split("\\.");
            if (type.getProperty(segments[0]) instanceof EntryProp) {
                columns.add(segments[0] + ".id");
            }
            for (int i = 1; i < segments.length; i++) {
                String prefix = String.join(".", Arrays.copyOf(segments, i));
                if (propertyAt(type, prefix) instanceof BasedataProp) {
                    columns.add(prefix);
                }
            }
            columns.add(field.getFieldName());
        }
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                columns.add(part.trim().split("\\s+")[0]);
            }
        }
        DynamicObjectCollection flat = Store.query(entityName, String.join(",", columns), query.getFilters(), orderBy, -1);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        columns.forEach(c -> rowType.registerProperty(c, Object.class, null, false));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject found : flat.subList(Math.min(start, flat.size()), Math.min(start + limit, flat.size()))) {
            DynamicObject row = new DynamicObject(rowType);
            for (String column : columns) {
                Object value = found.get(column);
                DynamicProperty property = propertyAt(type, column);
                if (property instanceof BasedataProp && value != null) {
                    DynamicObject referenced = Store.get(((BasedataProp) property).getBaseEntityId(), value);
                    value = referenced == null ? null : Store.copy(referenced);
                }
                row.set(column, value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The totals of the fields with a summary of 1 over all the rows the filters keep, keyed by the fields' keys. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        for (ListField field : listFields) {
            if (field.getSummary() != 1) {
                continue;
            }
            String path = field.getFieldName();
            BigDecimal sum = Store.query(entityName, "sum(" + path + ") as " + path, getQueryBuilder().getFilters(), null, -1)
                .get(0).getBigDecimal(path);
            results.add(new SummaryResult(field.getKey(),
                propertyAt(type, path) instanceof AmountProp ? new AmountPrecision(sum) : new NumberPrecision(sum)));
        }
        return results;
    }

    public QueryResult getQueryResult() {
        return new QueryResult(getSummaryResults());
    }

    /** The property at the end of the path, through entries and base data; null where there is none. */
    static DynamicProperty propertyAt(DynamicObjectType type, String path) {
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if (property instanceof EntryProp) {
                type = ((EntryProp) property).getItemType();
            } else if (property instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else if (property != null) {
                return null;
            }
            property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                return null;
            }
        }
        return property;
    }
}
