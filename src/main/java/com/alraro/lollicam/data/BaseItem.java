/*
 * Abstract base holding no state; the two item variants extend it.
 */
package com.alraro.lollicam.data;

public abstract class BaseItem {

	public BaseItem() {}
}
