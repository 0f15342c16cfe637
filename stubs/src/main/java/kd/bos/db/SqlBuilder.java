// Stand-in of the host platform: a SQL text built in pieces with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "text in (?, ...)" with the values as parameters; no values select nothing. */
    public SqlBuilder appendIn(String text, Object[] values) {
        if (values.length == 0) {
            sql.append(text).append(" in (null)");
            return this;
        }
        sql.append(text).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
