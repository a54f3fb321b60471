// Stand-in for the Play Store's billing service: an in-memory store. It answers "not paid" until payWith.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String[]> catalogue = new HashMap<String, String[]>();
	private final Map<String, String> owned = new HashMap<String, String>(); // token -> SKU
	private PrivateKey signingKey;
	private String pendingSku, pendingPayload;

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String title, String price) {
		catalogue.put(sku, new String[] { title, price });
	}

	// From now on the store screen pays, signing each purchase with this key
	public void payWith(PrivateKey key) {
		signingKey = key;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only version 3 with type inapp is accepted and packageName is ignored, while the real
		// service also supports later versions and subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = catalogue.get(sku);
			if (item != null) {
				details.add(new JSONObject(Map.of("productId", sku, "title", item[0], "price", item[1])).toString());
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(4); // item unavailable
		}
		pendingSku = sku;
		pendingPayload = developerPayload == null ? "" : developerPayload;
		Bundle answer = response(0);
		// The intent's action opens no store screen here, and answerBuy supplies the screen's
		// result instead.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	// The store screen's answer to the last buy intent
	public Instrumentation.ActivityResult answerBuy() throws GeneralSecurityException {
		if (signingKey == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		String token = UUID.randomUUID().toString();
		// The purchase JSON lacks the packageName and purchaseState fields that the real store's
		// purchase data carries.
		String json = new JSONObject(Map.of("orderId", "GPA." + token, "productId", pendingSku, "purchaseTime",
				System.currentTimeMillis(), "developerPayload", pendingPayload, "purchaseToken", token)).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		owned.put(token, pendingSku);
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
