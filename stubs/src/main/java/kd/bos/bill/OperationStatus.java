// Stand-in of the host platform: whether a bill opens new, for editing or for viewing.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
