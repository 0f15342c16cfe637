// Stand-in of the host platform: hears of rows of an entry control being clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
