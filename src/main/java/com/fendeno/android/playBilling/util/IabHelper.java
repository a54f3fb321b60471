/*
 * Talks to the Play Store's in-app billing service. startSetup binds it and stores the connection
 * in mService, and every later call goes through that field, so setup must have connected first.
 * Inventory queries and consumes make the blocking binder call on a worker thread and post the
 * result back through mMainHandler. A purchase is split in two: launchPurchaseFlow opens the store
 * screen and saves the request code and listener, and handleActivityResult later checks the
 * answer's signature against the public key and builds the Purchase. One flag, mAsyncInProgress,
 * allows one operation at a time and is cleared just before a result is delivered.
 */
package com.fendeno.android.playBilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The Play Store's in-app billing (version 3). A purchase counts only when its signature matches the
 * app's public key. Results reach the listeners on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, unlike the store's response codes, so IabResult can
	 * carry either kind in one int.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posting here makes listeners run on the main thread even when the work ran on a worker
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; a second operation started while it is
	 * true throws instead of running.
	 */
	private boolean mAsyncInProgress = false;
	/**
	 * Kept from launchPurchaseFlow until handleActivityResult; a non-null listener marks a
	 * purchase whose answer is still pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept rather than the caller's, so the helper holds no
		// reference to an activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// 0 means in-app billing at version 3 is supported, and the code is passed to
					// the listener unchanged.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls through mService fail until the system connects again and
				// onServiceConnected sets it anew.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind is refused, the listener is called at once, before startSetup returns,
		// with code 3.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException on the caller's thread if an operation is running, before
		// any thread starts.
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				// With querySkuDetails false, nothing is asked and the result is OK with an empty
				// Inventory; moreSkus is then ignored.
				response = querySkuDetails ? querySkuDetails(inventory, moreSkus) : BILLING_RESPONSE_RESULT_OK;
			} catch (RemoteException e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
			IabResult result = new IabResult(response, "Inventory refresh");
			mMainHandler.post(() -> {
				// The flag is cleared before the listener runs, so the listener may start the next
				// operation itself.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			});
		}).start();
	}

	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Bundle takes only an ArrayList of strings, hence the copy of the caller's list.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		// On a non-OK code, the inventory is left empty and that code becomes the result.
		int response = getResponseCode(answer);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// The store lists only the SKUs it knows. For a request of 1, 2 and 13 to a store holding
		// 1 to 8, the map ends with keys 1 and 2, and a repeated SKU keeps its last listing.
		for (String json : answer.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			inventory.mSkuMap.put(d.mSku, d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// The binder call and the screen launch run on the caller's thread, not on a worker
		// thread.
		flagStartAsync("launchPurchaseFlow");
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			response = getResponseCode(buyIntentBundle);
			// Any other code, such as 4 for an item the store does not list, falls through to the
			// failure report below.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved before the screen opens, so handleActivityResult can match the answer to
				// this request.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The flag stays set; handleActivityResult clears it when the answer arrives.
				return;
			}
		} catch (SendIntentException e) {
			// Dropping the listener makes a later result with this request code be ignored.
			mPurchaseListener = null;
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		// Only failures reach here, and the listener hears of them at once, with a null Purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
	}

	// Takes the store screen's answer that the activity got; false when it answers another request
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also refuses a second answer to the same request, because the listener is cleared on the
		// first.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener is taken and cleared before it is called, so each purchase is reported
		// once, and the flag is cleared so the listener may start a consume.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		Purchase purchase = null;
		int response;
		// The order decides the code. A cancel wins even if the answer carries a code, then
		// missing data or any other result code, then the code from the extras. For example,
		// RESULT_OK with RESPONSE_CODE 7 reports 7 and no Purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (data == null || resultCode != Activity.RESULT_OK) {
			response = IABHELPER_BAD_RESPONSE;
		} else if ((response = getResponseCode(data.getExtras())) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Both strings must be present and the signature must match, or the result is -1003
			// and no Purchase is made.
			if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
				response = IABHELPER_VERIFICATION_FAILED;
			} else {
				try {
					// A Purchase is built only after the signature has been checked.
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		IabResult result = new IabResult(response, "Purchase");
		if (mDebugLog) {
			Log.d(TAG, "Purchase finished: " + result);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(() -> {
			int response;
			try {
				// The purchase's token names what to consume, so it comes from the verified
				// purchase JSON.
				response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
			mMainHandler.post(() -> {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			});
		}).start();
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start " + operation + ": another operation is in progress.");
		}
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	// A missing response code means OK; the store may send it as an int or a long
	private static int getResponseCode(Bundle bundle) {
		// A null bundle counts as OK, the same as a missing code. The value is cast to Number, so
		// Integer 7 and Long 7L both give 7, and any other type throws ClassCastException.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The public key is base64 of an X.509-encoded RSA key, as the constructor received
			// it.
			verifier.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact JSON text received, so it must be verified on that
			// string and not on a re-serialized copy.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
