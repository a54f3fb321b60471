package com.fendeno.android.playBilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's listings that a query brought back, by SKU
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
