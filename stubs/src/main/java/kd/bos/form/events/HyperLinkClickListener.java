// Stand-in of the host platform: told when the user clicks a link in a grid cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
