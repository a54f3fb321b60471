/*
 * Tests GoogleLogin against DeviceAccount, with the test class as the sign-in listener that
 * records each callback in heard, in order. setUp forgets any chosen account, so each test starts
 * with no player. choosePlayer picks one, and idle runs main-looper tasks so connection callbacks
 * arrive.
 */
package com.obbenix.neverfindme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.DeviceAccount;
import com.google.android.gms.plus.model.people.Person;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest implements GoogleLogin.GoogleSignListener {
	private FragmentActivity activity;
	private final List<String> heard = new ArrayList<String>();

	public void googleLoginFail() {
		heard.add("login fail");
	}

	public void googleLoginSuccess(String userInfo) {
		heard.add(userInfo);
	}

	public void googleLogoutSuccess() {
		heard.add("logout");
	}

	public void googleLogoutFail() {
		heard.add("logout fail");
	}

	@Before
	public void setUp() {
		DeviceAccount.forget();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private static void choosePlayer() {
		DeviceAccount.choose(new Person("Ann", "p42", "https://img.test/ann", "https://plus.test/ann"), "ann@mail.test");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GoogleLogin login() {
		GoogleLogin login = new GoogleLogin(activity);
		login.setGoogleSignListener(this);
		// Idling after construction lets the connection attempt finish before the test checks the
		// state.
		idle();
		return login;
	}

	@Test
	public void withNoPlayerTheChooserOpensAndItsOkSignsInThePlayer() {
		GoogleLogin login = login();
		assertFalse(login.isSignedIn());
		// With no account chosen, construction opened the account chooser with request code 9001.
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		choosePlayer();
		// Replays the chooser's OK with no data, which GoogleLogin takes as the cue to connect.
		login.onActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertTrue(login.isSignedIn());
		// Each profile field must appear in the string passed to googleLoginSuccess.
		for (String field : new String[] { "Name=Ann", "id=p42", "email=ann@mail.test", "Image=https://img.test/ann",
				"plusProfile=https://plus.test/ann" }) {
			assertTrue(heard.get(0), heard.get(0).contains(field));
		}
	}

	@Test
	public void signOutReportsToTheListener() {
		// The account is chosen before construction, so login() ends signed in and heard already
		// holds the success string at index 0.
		choosePlayer();
		GoogleLogin login = login();
		login.signOut();
		login.signOut();
		assertFalse(login.isSignedIn());
		// The first signOut reports logout and the second, made while signed out, reports logout
		// fail, at heard indexes 1 and 2.
		assertEquals(List.of("logout", "logout fail"), heard.subList(1, 3));
	}

	@Test
	public void scoreSubmittedWhileSignedOutIsDroppedAndTheBestComesBack() {
		GoogleLogin login = login();
		// Sent before any player is signed in, this 900 is dropped, so the best score that comes
		// back is the later, lower 700.
		login.subScore(900, "board");
		choosePlayer();
		idle();
		login.subScore(700, "board");
		login.DisplayingScore(activity, "board");
		idle();
		ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		// The leaderboard screen opens with request code 2 and names the board in an extra.
		assertEquals(2, board.requestCode);
		assertEquals("board", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		assertTrue(ShadowLog.getLogsForTag("hc").stream().anyMatch(log -> log.msg.equals("onResult 700 rawScore:700")));
	}

	@Test
	public void unlockedAchievementShowsOnTheAchievementsScreen() {
		choosePlayer();
		GoogleLogin login = login();
		login.setAchievement("first-win");
		login.showAchievement(activity);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen opens with request code 5001 and lists unlocked IDs in the
		// "unlocked" extra.
		assertEquals(5001, screen.requestCode);
		assertTrue(screen.intent.getStringArrayListExtra("unlocked").contains("first-win"));
	}

	@Test
	public void suspendedConnectionReconnects() {
		choosePlayer();
		GoogleLogin login = login();
		// A suspended connection leaves the player signed out at once, and the next idle
		// reconnects.
		login.mGoogleApiClient.suspendConnection(1);
		assertFalse(login.isSignedIn());
		idle();
		assertTrue(login.isSignedIn());
	}
}
