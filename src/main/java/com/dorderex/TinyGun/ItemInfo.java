/*
 * Plain mutable holder for one sale item's identifier, text, currency, and price as both number
 * and string.
 */
package com.dorderex.TinyGun;

class ItemInfo {
    public String sku;
	public String name;
	public String desc;
	public String currencyCode;
	public float price;
	public String priceStr;
}
