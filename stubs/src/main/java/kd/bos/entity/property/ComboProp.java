// Stand-in of the host platform: a ComboProp field of an entity.
package kd.bos.entity.property;

public class ComboProp extends TextProp {

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The options of the combo (metadata "items": value to caption). */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
