/*
 * Runs a sample game activity under Robolectric. Its onCreate starts billing setup and Google
 * sign-in, and its onActivityResult forwards every result to both. play then takes the host's side
 * in one session: it installs the store object, replays the screens' answers, chooses an account,
 * and exercises scores, achievements and the plug-in loader. It prints what it sees, and its only
 * check is the assertion inside await.
 */
package com.obbenix.neverfindme;

import static com.fendeno.android.playBilling.GooglePayTest.await;
import static com.fendeno.android.playBilling.GooglePayTest.installStore;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.support.v4.app.FragmentActivity;
import com.android.vending.billing.PlayStoreStandIn;
import com.fendeno.android.playBilling.GooglePay;
import com.google.android.gms.common.DeviceAccount;
import com.google.android.gms.plus.model.people.Person;
import com.pg.im.sdk.lib.dexloader.PluginLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

// An example game that uses the library, hosted by Robolectric
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	public static class GameActivity extends FragmentActivity {
		/**
		 * Since play never calls payWith on the store, no purchase is ever signed, so this key is
		 * never used to check one.
		 */
		static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbP65R9GDi+VhhoPgdx0VOVZ9MiW5OE6HjwBoFpAA2/71w"
				+ "N00L7nwK/yZ4mUV5smXLvyKtcV1HbASSXGzcCOZwbQsjGko2rlMAx/4zAPqcZ1xrnE1DJuNj1UkqSLqlJxVvKJbbPxvyJSaTVUUw"
				+ "1u2XmODLRMrP2jb+JO/PqnDn6QIDAQAB";
		GoogleLogin login;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GooglePay.getInstance().startSetup(this, PUBLIC_KEY);
			login = new GoogleLogin(this);
			login.setGoogleSignListener(new GoogleLogin.GoogleSignListener() {
				public void googleLoginFail() {
					System.out.println("sign-in failed");
				}

				public void googleLoginSuccess(String userInfo) {
					System.out.println("signed in: " + userInfo);
				}

				public void googleLogoutSuccess() {
				}

				public void googleLogoutFail() {
				}
			});
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Both receive every result, and IabHelper's handler returns false for any code other
			// than its pending purchase.
			GooglePay.getInstance().actionResult.onActivityResult(requestCode, resultCode, data);
			login.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Does the host's part (the store's service, the player's choice, the screens' answers) and plays
	@Test
	public void play() throws Exception {
		// The store is installed before the activity is built, because onCreate binds the billing
		// service at once.
		PlayStoreStandIn store = installStore(RuntimeEnvironment.getApplication());

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		ShadowActivity host = shadowOf(game);
		// Waits until setup has loaded the store's listings, with SKU 8's price as the sign.
		await(() -> GooglePay.getPayPirce("8").equals("€8.49"));
		// Sign-in opened the account chooser during onCreate, so this is its request code, saved
		// before the purchase screen becomes the last request.
		int accountChooser = host.getLastIntentSenderRequest().requestCode; // no player is signed in on the device yet
		for (int i = 1; i <= 8; i++) {
			System.out.println("price of " + i + ": " + GooglePay.getPayPirce(String.valueOf(i)));
		}

		GooglePay.getInstance().BuyProduct("1", "order-1", (type, orderid, payload, token, productId) -> System.out
				.println("bought product 1: callBack(" + type + ", " + orderid + ", " + payload + ", " + token + ", "
						+ productId + ")"));
		// Without payWith, the store answers the screen as cancelled, so the purchase callback
		// reports a failure.
		Instrumentation.ActivityResult storeAnswer = store.answerBuy();
		host.callOnActivityResult(host.getLastIntentSenderRequest().requestCode, storeAnswer.getResultCode(),
				storeAnswer.getResultData());

		// The player picks an account in the chooser that sign-in opened, and confirms
		DeviceAccount.choose(new Person("Ann", "p42", "https://img.test/ann.png", "https://plus.test/ann"),
				"ann@mail.test");
		// The chooser's OK is replayed with the saved code and no data, after an account was
		// chosen on the device.
		host.callOnActivityResult(accountChooser, Activity.RESULT_OK, null);
		// Idling lets the connection finish so the player is signed in before scores are sent.
		shadowOf(Looper.getMainLooper()).idle();

		game.login.subScore(1200, "board_main");
		game.login.DisplayingScore(game, "board_main");
		// Idling lets the score request finish, and GoogleLogin logs the best score under tag hc,
		// which the next line prints.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.getLogsForTag("hc").stream().filter(log -> log.msg.startsWith("onResult "))
				.forEach(log -> System.out.println("best score, as GoogleLogin logs it: " + log.msg));
		// This takes the leaderboard screen off the queue, so the next call returns the
		// achievements screen.
		host.getNextStartedActivityForResult();

		game.login.setAchievement("achievement_first_win");
		game.login.showAchievement(game);
		System.out.println("achievements: " + host.getNextStartedActivityForResult().intent.getStringArrayListExtra("unlocked"));
		// Prints whatever PluginLoader finds, and nothing in play installs the plug-in archive.
		System.out.println("plug-in package: " + PluginLoader.getPluginPackageName(game));
	}
}
