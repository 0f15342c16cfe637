// Stand-in of the host platform: a column of a filter panel's scheme part, on a field of the entity.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String key) {
        super(key);
    }
}
