// Stand-in of the host platform: told when the user searches in a filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {

    void click(SearchClickEvent e);
}
