/*
 * Wraps in-app billing in a process-wide singleton. startSetup stores the activity, creates the
 * message handler and the activity-result bridge, builds an IabHelper, and after a successful
 * setup queries eight SKUs, whose store titles and prices overwrite rows of codeInfo. BuyProduct
 * launches a purchase flow. The purchase listener reports to the caller's PayCallBack and, when
 * the purchase did not fail, consumes it; the consume listener then posts a status message.
 * startSetup must run before BuyProduct, and the host activity must forward onActivityResult to
 * actionResult so the helper can finish a purchase.
 */
package com.fendeno.android.playBilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.fendeno.android.playBilling.util.IabHelper;
import com.fendeno.android.playBilling.util.IabResult;
import com.fendeno.android.playBilling.util.Inventory;
import com.fendeno.android.playBilling.util.Purchase;
import com.fendeno.android.playBilling.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class GooglePay {

	/**
	 * Set by startSetup and shared by every later call; it is used to launch purchase flows and
	 * show toasts.
	 */
	public static Activity context = null;
	public IabHelper mHelper;
	static final String TAG = "hc";
	/**
	 * Request code passed to launchPurchaseFlow; the matching activity result returns through
	 * actionResult.
	 */
	static final int RC_REQUEST = 10001;
	private String product_id;

	PayCallBack mPayCallBack;
	static public GooglePay instance = null;

	/**
	 * Starts true and is only ever set to false, when setup or the inventory query fails; nothing
	 * here sets it back to true.
	 */
	public static boolean isInitSuccess = true;
	/**
	 * Column 0 is the SKU code, columns 1 and 2 are names, column 3 is the shown price and column
	 * 4 is what getRmb returns. The inventory query overwrites columns 2 and 3.
	 */
	protected static String[][] codeInfo = {
			{ "1", "660 Coins", "660 Coins", "US$0.99", "" },
			{ "2", "1450 Coins", "1450 Coins", "US$1.99", "" },
			{ "3", "3750 Coins", "3750 Coins", "US$4.99", "" },
			{ "4", "9000 Coins", "9000 Coins", "US$9.99", "" },

			{ "5", "66 Diamonds", "66 Diamonds", "US$0.99", "" },
			{ "6", "145 Diamonds", "145 Diamonds", "US$1.99", "" },
			{ "7", "375 Diamonds", "375 Diamonds", "US$4.99", "" },
			{ "8", "900 Diamonds", "900 Diamonds", "US$9.99", "" }, };

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static GooglePay getInstance() {
		if (instance == null) {
			instance = new GooglePay();
		}
		return instance;
	}

	/**
	 * handle and actionResult are created before the helper so that setup and purchase callbacks
	 * can already use them.
	 */
	public void startSetup(FragmentActivity activity, String b64EncodedPublicKey) {
		context = activity;
		handle = new IAPHandle(context);
		createAction();
		String base64EncodedPublicKey = b64EncodedPublicKey;
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		// Start setup
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Message msg = new Message();
					msg.what = IAPHandle.TOAST_SHOW;
					msg.obj = "init fail.";
					handle.sendMessage(msg);
					isInitSuccess = false;
					return;
				} else {
					Message msg = new Message();
					msg.what = IAPHandle.TOAST_SHOW;
					msg.obj = "init success";
					handle.sendMessage(msg);
				}
				// These eight codes match column 0 of codeInfo rows 0 to 7, which lets the
				// inventory listener copy details into those rows.
				List<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add("1");
				additionalSkuList.add("2");
				additionalSkuList.add("3");
				additionalSkuList.add("4");
				additionalSkuList.add("5");
				additionalSkuList.add("6");
				additionalSkuList.add("7");
				additionalSkuList.add("8");
				mHelper.queryInventoryAsync(true, additionalSkuList,
						mGotInventoryListener);
			}
		});
	}

	/**
	 * Copies each SKU's store price and title into codeInfo, in SKU order.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				Message msg = new Message();
				msg.what = IAPHandle.TOAST_SHOW;
				msg.obj = "获取产品列表失败";
				handle.sendMessage(msg);
				isInitSuccess = false;
				return;
			} else {
				// An exception ends the copying at that row: earlier rows keep the store values
				// and later rows keep their defaults. The success message is still sent
				// afterwards.
				try {
					SkuDetails info = inventory.getSkuDetails("1");
					codeInfo[0][3] = info.getPrice();
					codeInfo[0][2] = info.getTitle();
					info = inventory.getSkuDetails("2");
					codeInfo[1][3] = info.getPrice();
					codeInfo[1][2] = info.getTitle();
					info = inventory.getSkuDetails("3");
					codeInfo[2][3] = info.getPrice();
					codeInfo[2][2] = info.getTitle();
					info = inventory.getSkuDetails("4");
					codeInfo[3][3] = info.getPrice();
					codeInfo[3][2] = info.getTitle();

					info = inventory.getSkuDetails("5");
					codeInfo[4][3] = info.getPrice();
					codeInfo[4][2] = info.getTitle();
					info = inventory.getSkuDetails("6");
					codeInfo[5][3] = info.getPrice();
					codeInfo[5][2] = info.getTitle();
					info = inventory.getSkuDetails("7");
					codeInfo[6][3] = info.getPrice();
					codeInfo[6][2] = info.getTitle();
					info = inventory.getSkuDetails("8");
					codeInfo[7][3] = info.getPrice();
					codeInfo[7][2] = info.getTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = IAPHandle.TOAST_SHOW;
				msg.obj = "获取列表成功！";
				handle.sendMessage(msg);
			}
		}
	};

	/**
	 * Millisecond time of the last accepted purchase launch. It starts at 0, so the first call
	 * always passes the throttle.
	 */
	long payTime;

	public void BuyProduct(String product_code, String ext,
			PayCallBack payResultCallBack) {
		// Items 9-12 are bought under the SKUs 5-8
		if (product_code.equals("9")) {
			product_code = "5";
		} else if (product_code.equals("10")) {
			product_code = "6";
		} else if (product_code.equals("11")) {
			product_code = "7";
		} else if (product_code.equals("12")) {
			product_code = "8";
		}
		try {
			// Example: with payTime at 10000 and the clock at 11500, the difference of 1500 is
			// under 2000, so the call is rejected. No callback fires and payTime is not updated.
			if (System.currentTimeMillis() - payTime < 2 * 1000) {
				Toast.makeText(context, "Pay too frequent !", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Only one callback and product id are held at a time, so a newer purchase replaces
			// the older one's values.
			mPayCallBack = payResultCallBack;
			product_id = product_code;
			payTime = System.currentTimeMillis();
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(context, product_code, RC_REQUEST,
					mPurchaseFinishedListener, ext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) {
				return;
			}
			long nowtime = System.currentTimeMillis();
			// On failure the current millisecond time, as a string, serves as both the second and
			// third callback argument.
			String strorderid = nowtime + "";

			if (result.isFailure()) {
				Log.v(TAG, "pay=failed,,,=" + mPayCallBack + "..=" + purchase + ",,="
						+ getRmb(product_id));
				// Argument order on failure: -1, time string, time string, product_id, and getRmb
				// of product_id.
				mPayCallBack.callBack(-1, strorderid, strorderid, product_id,
						getRmb(product_id));
				return;
			}
			if (result.isSuccess()) {
				Log.v(TAG,
						"pay=success," + purchase.getSku() + ",,,="
								+ purchase.getOriginalJson() + ",,="
								+ purchase.getItemType());
				// Argument order on success: 0, developer payload, token, SKU, and getRmb of the
				// stored product_id (not of the SKU).
				mPayCallBack.callBack(0, purchase.getDeveloperPayload(),
						purchase.getToken(), purchase.getSku(),
						getRmb(product_id));
			}
			// Consuming the purchase lets a consumable item be bought again. This step is reached
			// only after the success branch, because failures return earlier.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if (mHelper == null)
				return;
			// User cancellation and other failures end silently; only a successful consume posts a
			// message.
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				return;
			}
			if (result.isFailure()) {
				return;
			} else if (result.isSuccess()) {
				Message msg = new Message();
				msg.what = IAPHandle.TOAST_SHOW;
				msg.obj = "buy success";
				handle.sendMessage(msg);
			}
		}
	};

	/**
	 * Builds the bridge the host activity calls from its own onActivityResult; results reach the
	 * helper only through it.
	 */
	private void createAction() {
		try {
			actionResult = new ActionResult() {
				@Override
				public void onActivityResult(int requestCode, int resultCode,
						Intent data) {
					Log.d(TAG, "onActivityResult(" + requestCode + ","
							+ resultCode + "," + data);
					if (mHelper == null)
						return;

					// Pass on the activity result to the helper for handling
					if (mHelper.handleActivityResult(requestCode, resultCode,
							data)) {
						Log.d(TAG, "onActivityResult handled by IABUtil.");
					}
				}

			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ActionResult actionResult;
	IAPHandle handle;

	/**
	 * Each char is cut to its low 8 bits before hashing, so the result matches an MD5 of UTF-8
	 * bytes only for ASCII input. Returns 32 lowercase hex characters, or an empty string if no
	 * MD5 digest is available.
	 */
	public static String MD5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		char[] cc = s.toCharArray();
		byte[] bs = new byte[cc.length];
		for (int i = 0; i < cc.length; i++) {
			bs[i] = (byte) cc[i];
		}
		bs = digest.digest(bs);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			int val = bs[i] & 0xff;
			// Pads single-digit bytes, so 0x0a becomes "0a" and not "a".
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * Null becomes an empty string, and input is trimmed before encoding. For example " a b "
	 * becomes "a+b".
	 */
	public static String urlEncodeUTF(String str) {
		if (str == null) {
			str = "";
		}
		try {
			str = URLEncoder.encode(str.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	/**
	 * Linear search on column 0; returns null for an unknown code. Codes 9 to 12 are not in the
	 * table, so they are found only after BuyProduct maps them.
	 */
	public String getRmb(String code) {
		for (int i = 0; i < codeInfo.length; i++) {
			if (codeInfo[i][0].equals(code)) {
				return codeInfo[i][4];
			}
		}
		return null;
	}

	/**
	 * Returns the default price until the inventory query replaces it with the store's formatted
	 * price; returns null for an unknown code.
	 */
	public static String getPayPirce(String code) {

		for (int i = 0; i < codeInfo.length; i++) {
			if (codeInfo[i][0].equals(code)) {
				return codeInfo[i][3];
			}
		}
		return null;
	}

	/**
	 * Implemented by callers; it is invoked once for each purchase result that is not throttled or
	 * thrown away.
	 */
	public interface PayCallBack {
		// 支付回调 type 0表示成功 -1表示失败 orderid 订单号 payload token ProductId 商品id
		// price 价格
		public void callBack(int type, String orderid, String payload,
				String token, String ProductId);

	}
}
