/*
 * Pairs a menu type code with its item data and is immutable after construction.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.entity;

/**
 * One row of the float window's side menu. Types: 1 account, 2 gift, 3 customer service,
 * 4 more, 5 custom.
 */
public class FlowMenuItemData {

    private final int type;

    private final FloatItemData itemData;

    /**
     * For the local types, account and more, itemData may carry only a title.
     */
    public FlowMenuItemData(int type, FloatItemData itemData) {
        this.type = type;
        this.itemData = itemData;
    }

    public int getType() {
        return type;
    }

    public FloatItemData getItemData() {
        return itemData;
    }
}
