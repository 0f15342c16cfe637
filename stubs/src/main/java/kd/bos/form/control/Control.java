// Stand-in of the host platform: a control of a form, known by its key; clicking it tells its click
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final List<List<?>> listenerLists = new ArrayList<>();
    private final List<ClickListener> clickListeners = listeners();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** A new list of listeners that plug-ins register on the control. */
    protected final <T> List<T> listeners() {
        List<T> list = new ArrayList<>();
        listenerLists.add(list);
        return list;
    }

    /** Drops the listeners the plug-ins registered: the plug-ins are made afresh. */
    public void dropListeners() {
        listenerLists.forEach(List::clear);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control; false when a listener cancelled the click before it. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(this);
        clickListeners.forEach(l -> l.click(evt));
        return true;
    }

    private final List<kd.bos.form.control.events.ItemClickListener> itemClickListeners = listeners();

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks the item of this toolbar or bar item. */
    public void itemClick(String itemKey) {
        kd.bos.form.control.events.ItemClickEvent evt = new kd.bos.form.control.events.ItemClickEvent(this, itemKey, itemKey);
        itemClickListeners.forEach(l -> l.itemClick(evt));
    }
}
