// Stand-in of the host platform: a named, typed parameter of a raw SQL statement.
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    /** The stand-in binds by position, so the name and the type are not kept. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
