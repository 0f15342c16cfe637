// Stand-in of the host platform: told when a control is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);

    /** Told before the click; a listener that cancels the event stops it. */
    default void beforeClick(BeforeClickEvent evt) {
    }
}
