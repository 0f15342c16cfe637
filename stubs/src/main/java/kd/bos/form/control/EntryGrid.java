// Stand-in of the host platform: the grid showing an entry; the user selects rows of it.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = listeners();
    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellListeners = listeners();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellListeners.add(listener);
    }

    /** The user clicks the link in the field's cell of the row (0-based). */
    public void hyperLinkClick(String fieldKey, int row) {
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(this, fieldKey, row);
        hyperListeners.forEach(l -> l.hyperLinkClick(e));
    }

    /** The user double-clicks the field's cell of the row (0-based). */
    public void cellDoubleClick(String fieldKey, int row) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row);
        cellListeners.forEach(l -> l.cellDoubleClick(e));
    }

    /** The user selects the rows (0-based). */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
