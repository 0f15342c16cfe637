// Stand-in of the host platform: an open transaction on the H2 database; closing it commits unless
// it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private boolean rollback;

    TXHandle() {
        try {
            if (depth++ == 0) {
                DB.connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
    }

    @Override
    public void close() {
        Connection connection = DB.connection();
        try {
            if (rollback) {
                connection.rollback();
            }
            if (--depth == 0) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
