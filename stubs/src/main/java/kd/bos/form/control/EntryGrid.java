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

    /** The user selects the rows (0-based). */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
