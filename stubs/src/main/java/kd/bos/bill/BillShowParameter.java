// Stand-in of the host platform: the parameter that shows a bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private boolean hasRight;

    /** Whether the bill opens without its own permission check (the caller has checked). */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
