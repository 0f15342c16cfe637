// Stand-in of the host platform: the rows a query hands out one by one; closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    /** Whether no row is left to hand out. */
    default boolean isEmpty() {
        return !hasNext();
    }
}
