/*
 * Parses a purchase's JSON once, in the constructor, keeping the raw string and the item type it
 * was given. Malformed JSON throws JSONException, and a missing field becomes an empty string
 * through optString.
 */
package com.fendeno.android.playBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, from its JSON
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		// The raw text is kept because the signature was made over exactly this string.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
