// Stand-in of the host platform: a saved filter scheme of a form, a "bos_filterscheme" record whose
// "filter" holds the serialized condition.
package kd.bos.entity.filter;

public class FilterScheme {

    private final String filter;

    public FilterScheme(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
