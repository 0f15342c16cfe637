// Stand-in of the host platform: turns the conditions of a filter grid into a QFilter on the entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Joins the conditions with and; unless withUnknownFields, those on a field the entity lacks are left out. */
    public void buildFilter(boolean withUnknownFields) {
        qFilter = null;
        for (Object[] row : condition.getRows()) {
            String field = (String) row[0];
            if (!withUnknownFields && entityType.getProperty(field.split("\\.")[0]) == null) {
                continue;
            }
            QFilter filter = new QFilter(field, (String) row[1], row[2]);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    /** The filter built, or null when there is no condition. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
