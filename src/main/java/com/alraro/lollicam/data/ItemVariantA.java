/*
 * Empty BaseItem subclass adding no fields or behavior of its own.
 */
package com.alraro.lollicam.data;

public class ItemVariantA extends BaseItem {

    public ItemVariantA() {
        super();
    }
}
