// Stand-in of the host platform: one row of a DataSet, read by column name.
package kd.bos.algo;

public interface Row {

    Integer getInteger(String field);
}
