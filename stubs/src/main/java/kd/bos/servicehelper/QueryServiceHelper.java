// Stand-in of the host platform: read-only queries on the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    private static final Pattern COUNT = Pattern.compile("\\s*count\\([^)]*\\)\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE);

    /** The rows as a DataSet; a select of "count(x) alias" alone answers one row with the count. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        // Only a select made of one lone "count(...) alias" is counted here; the platform's query
        // also takes other aggregates and expressions, while this stub hands every other select to
        // the store as it is.
        Matcher count = COUNT.matcher(selectFields);
        DynamicObjectCollection rows;
        if (count.matches()) {
            DynamicObject row = new DynamicObject(null);
            row.values().put(count.group(1), Store.query(entityName, "id", filters, null, -1).size());
            rows = new DynamicObjectCollection();
            rows.add(row);
        } else {
            rows = Store.query(entityName, selectFields, filters, orderBys, -1);
        }
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            map.putAll(row.values());
            maps.add(map);
        }
        return new ListDataSet(maps);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
