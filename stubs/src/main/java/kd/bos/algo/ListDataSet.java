// Stand-in of the host platform: a DataSet over rows already read, each a map of column to value.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListDataSet implements DataSet {

    private final Iterator<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return row::get;
    }

    @Override
    public void close() {
    }
}
