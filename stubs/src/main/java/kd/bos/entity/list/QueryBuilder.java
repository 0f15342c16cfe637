// Stand-in of the host platform: the filters and the order of a list's query.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private final QFilter[] filters;
    private final String orderBy;

    public QueryBuilder(QFilter[] filters, String orderBy) {
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
