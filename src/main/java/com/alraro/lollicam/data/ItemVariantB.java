/*
 * Empty BaseItem subclass; it adds no state or behavior.
 */
package com.alraro.lollicam.data;

public class ItemVariantB extends BaseItem {

    public ItemVariantB() {
        super();
    }
}
