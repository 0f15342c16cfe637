// Stand-in of the host platform: told when a form's filter panel is set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent e);
}
