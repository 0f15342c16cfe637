// Stand-in of the host platform: the ORM's cache of a table's rows. The stand-in's store keeps no
// cache, so there is nothing to drop.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    private final String table;

    public DataEntityCacheManager(String table) {
        this.table = table;
    }

    /** Drops the cached rows of the table. */
    public void removeByDt() {
    }

    @Override
    public String toString() {
        return table;
    }
}
