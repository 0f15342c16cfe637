// Stand-in of the host platform: the columns a filter grid offers for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    /**
     * One column ({"fieldName": name}) a header field, id left out; with expandBasedata a
     * reference gives its number and name ("org.number", "org.name") instead.
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean expandBasedata) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            String name = property.getName();
            if ("id".equalsIgnoreCase(name) || property instanceof EntryProp) {
                continue;
            }
            if (expandBasedata && property instanceof BasedataProp) {
                columns.add(column(name + ".number"));
                columns.add(column(name + ".name"));
            } else {
                columns.add(column(name));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        return column;
    }
}
