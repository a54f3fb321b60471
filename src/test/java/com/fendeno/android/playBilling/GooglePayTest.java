/*
 * Tests GooglePay under Robolectric against a PlayStoreStandIn that each test registers as the
 * service for the billing intent, with a fresh RSA key pair whose public half is passed to setup.
 * Billing work finishes on background threads, so await runs the main looper until a condition
 * holds. Purchases are answered by asking the store for the screen's result and handing it to
 * GooglePay's actionResult, the way a game's onActivityResult would. Each test first resets
 * GooglePay's static instance and isInitSuccess, which would otherwise carry over from the test
 * before.
 */
package com.fendeno.android.playBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.android.vending.billing.PlayStoreStandIn;
import java.security.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private FragmentActivity activity;
	private PlayStoreStandIn store;
	private KeyPair keys;
	private final List<List<Object>> calls = new ArrayList<List<Object>>();

	// Runs the main looper until the billing helper's background work has reported
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The loop tries up to 1000 rounds of 5 ms, about five seconds, and the final assertTrue
		// fails the test if the condition never became true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			// Running the posted tasks delivers results that IabHelper posts to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean logged(String message) {
		// Only an exact message logged under tag hc counts.
		return ShadowLog.getLogsForTag("hc").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	// The host's part: the store, with SKUs 1-8, bound for the billing service's intent
	public static PlayStoreStandIn installStore(Application app) {
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		// Lists SKUs "1" to "8", so SKU 8 has title "Pack 8" and price "€8.49", the values the
		// setup test checks.
		for (int i = 1; i <= 8; i++) {
			store.addProduct("" + i, "Pack " + i, "€" + i + ".49");
		}
		// Maps the billing intent, limited to package com.android.vending, to the store object, so
		// IabHelper's bindService connects to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	@Before
	public void setUp() throws Exception {
		GooglePay.instance = null;
		GooglePay.isInitSuccess = true;
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		store = installStore(activity.getApplication());
		keys = newKeys();
	}

	private void setUpBilling() throws InterruptedException {
		// The public key is sent as base64 of its X.509 encoding, the form
		// IabHelper.verifyPurchase decodes.
		GooglePay.getInstance().startSetup(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// The test then waits for that log line, after which titles and prices are readable.
		await(() -> logged("text=获取列表成功！"));
	}

	private void buy(String code) {
		GooglePay.getInstance().BuyProduct(code, "order-" + code, (type, orderid, payload, token, productId) -> calls
				.add(Arrays.asList(type, orderid, payload, token, productId)));
	}

	// The game forwards the store screen's answer from its onActivityResult
	private List<Object> answerStoreScreen() throws Exception {
		Instrumentation.ActivityResult answer = store.answerBuy();
		// The last intent sender request is the store screen that launchPurchaseFlow opened, so
		// its request code is the one the helper is waiting for.
		GooglePay.getInstance().actionResult.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				answer.getResultCode(), answer.getResultData());
		return calls.get(0);
	}

	@Test
	public void setupLoadsTheStoresTitlesAndPrices() throws Exception {
		setUpBilling();
		assertTrue(logged("text=init success") && GooglePay.isInitSuccess);
		// The eighth row of codeInfo is checked for SKU 8's title at index 2.
		assertEquals("Pack 8", GooglePay.codeInfo[7][2]);
		assertEquals("€8.49", GooglePay.getPayPirce("8"));
		assertEquals("", GooglePay.getInstance().getRmb("8"));
		// SKU 13 is not in the store, so no price is expected.
		assertNull(GooglePay.getPayPirce("13"));
	}

	@Test
	public void setupWithoutTheBillingServiceFails() {
		// With the action unbindable, bindService returns false and IabHelper reports failure
		// before startSetup returns. That is why isInitSuccess is already false before idling,
		// while the log line appears only after.
		shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
		GooglePay.getInstance().startSetup(activity, "key");
		assertFalse(GooglePay.isInitSuccess);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("text=init fail."));
	}

	@Test
	public void unpaidPurchaseCallsBackFailureAndASecondBuyWithinTwoSecondsIsRefused() throws Exception {
		setUpBilling();
		buy("3");
		buy("2");
		// The second buy is refused with a toast, and no second callback is recorded.
		assertEquals("Pay too frequent !", ShadowToast.getTextOfLatestToast());
		List<Object> call = answerStoreScreen();
		// Compares only the first and fourth callback values: -1 for the unpaid answer and "3".
		assertEquals(Arrays.asList(-1, "3"), Arrays.asList(call.get(0), call.get(3)));
		assertEquals(1, calls.size());
	}

	@Test
	public void paidPurchaseCallsBackAndIsConsumed() throws Exception {
		setUpBilling();
		// answerBuy now signs with the private half of the pair given to setup, so the signature
		// check passes.
		store.payWith(keys.getPrivate());
		// A paid callback is expected for code 9, which is not one of the store's SKUs 1 to 8.
		buy("9");
		List<Object> call = answerStoreScreen();
		assertEquals(Arrays.asList(0, "order-9", call.get(2), "5", ""), call);
		assertFalse(((String) call.get(2)).isEmpty());
		// Consuming runs on a worker thread, so the test waits for its log line.
		await(() -> logged("text=buy success"));
	}

	@Test
	public void purchaseWithAWrongSignatureFails() throws Exception {
		setUpBilling();
		// The purchase is signed with an unrelated key, so verification fails and the callback's
		// first value is -1.
		store.payWith(newKeys().getPrivate());
		buy("2");
		assertEquals(-1, answerStoreScreen().get(0));
	}

	@Test
	public void helpersDigestAndEncode() {
		// The lowercase hex MD5 digest of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", GooglePay.MD5("abc"));
		assertEquals("", GooglePay.urlEncodeUTF(null));
		// Surrounding spaces are trimmed, and the rest is form-encoded, so " a b&c " becomes
		// "a+b%26c".
		assertEquals("a+b%26c", GooglePay.urlEncodeUTF(" a b&c "));
	}
}
