// Stand-in of the host platform: told when the user clicks or double-clicks a grid cell.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
