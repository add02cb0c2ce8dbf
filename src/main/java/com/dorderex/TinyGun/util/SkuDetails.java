/*
 * Parses one product's details from JSON: its id, the display price text and the price in
 * micro-units, so 990000 micros is 0.99. A missing field throws JSONException.
 */
package com.dorderex.TinyGun.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final long mPriceAmountMicros;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
		mPriceAmountMicros = o.getLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}
}
