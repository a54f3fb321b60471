/*
 * Parses one listing's JSON, where a missing field becomes an empty string. mSku is
 * package-visible so IabHelper can key Inventory's map by it.
 */
package com.fendeno.android.playBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing in the store, from its JSON
 */
public class SkuDetails {
	final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
