// Stand-in of the host platform: the ORM's cache of a table's rows. The stand-in's store keeps no
// cache, so there is nothing to drop.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager(String table) {
    }

    /** Drops the cached rows of the table. */
    public void removeByDt() {
    }

    /** Drops the cached row of the key. */
    public void removeByPrimaryKey(long pk) {
    }
}
