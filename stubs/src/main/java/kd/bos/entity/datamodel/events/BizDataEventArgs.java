// Stand-in of the host platform: new data of a form is about to be made.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

    private boolean fireAfterCreateNewData = true;

    public boolean isFireAfterCreateNewData() {
        return fireAfterCreateNewData;
    }

    /** Whether the plug-ins' afterCreateNewData runs for the new data. */
    public void setFireAfterCreateNewData(boolean fire) {
        this.fireAfterCreateNewData = fire;
    }
}
