// Stand-in of the host platform: where a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal,
    Floating,
    NewWindow,
    InContainer
}
