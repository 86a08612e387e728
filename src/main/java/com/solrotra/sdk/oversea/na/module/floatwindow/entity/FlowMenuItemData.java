package com.solrotra.sdk.oversea.na.module.floatwindow.entity;

/**
 * One row of the float window's side menu. Types: 1 account, 2 gift, 3 customer service,
 * 4 more, 5 custom.
 */
public class FlowMenuItemData {

    private final int type;

    private final FloatItemDate itemDate;

    public FlowMenuItemData(int type, FloatItemDate itemDate) {
        this.type = type;
        this.itemDate = itemDate;
    }

    public int getType() {
        return type;
    }

    public FloatItemDate getItemDate() {
        return itemDate;
    }
}
