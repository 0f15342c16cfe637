// Stand-in of the host platform: hears of rows of an entry control being selected; the project's
// listeners only register, so the stand-in tells them nothing.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
