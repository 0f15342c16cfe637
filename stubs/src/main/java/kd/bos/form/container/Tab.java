// Stand-in of the host platform: a tab container; selecting one of its tabs tells its listeners.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = listeners();

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects the tab page. */
    public void selectTab(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        listeners.forEach(l -> l.tabSelected(e));
    }
}
