// Stand-in of the host platform: the base of data entities, known by their primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    /** Whether the entity came from the database. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
