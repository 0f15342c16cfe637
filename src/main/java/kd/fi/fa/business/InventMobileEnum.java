/*
 * Each constant pairs a default Chinese label with its resource id, and getName looks up the
 * localized text every time it is called.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * The inventory states a mobile inventory list shows for a record.
 */
public enum InventMobileEnum {
    WAITINVENTORY("待盘点", "InventMobileEnum_0"),
    INVENTORYLOSS("盘亏", "InventMobileEnum_1"),
    INVENTORYED("已盘点", "InventMobileEnum_2");

    private final String name;
    private final String resourceId;

    InventMobileEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        // Looks the label up by resourceId in the "fi-fa-business" resources, and the Chinese text
        // is the default when nothing is found.
        return ResManager.loadKDString(name, resourceId, "fi-fa-business");
    }
}
