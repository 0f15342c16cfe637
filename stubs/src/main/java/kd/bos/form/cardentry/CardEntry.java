// Stand-in of the host platform: the card list showing an entry on a mobile form; clicking a card
// makes its row the entry's current row and tells the row click listeners.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {

    private final List<RowClickEventListener> rowClickListeners = listeners();
    private final List<SelectRowsEventListener> selectRowsListeners = listeners();

    public CardEntry(String key) {
        super(key);
    }

    public String getEntryKey() {
        return getKey();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** The user taps the card of the row (0-based) of the form's model. */
    public void clickRow(IDataModel model, int row) {
        model.setEntryCurrentRowIndex(getEntryKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(evt));
    }
}
